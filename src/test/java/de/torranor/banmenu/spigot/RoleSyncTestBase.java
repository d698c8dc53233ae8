/*
 * Sets up role-sync tests: a guild with the three roles Admin, Moderator and Spieler, and a
 * LuckPerms mock whose users are built from the groups map. configure switches role sync on in
 * both config files, and beforeEnable stubs the guild lookups and registers LuckPerms as a server
 * service before the plugin starts. member() then links one Discord member to one player and sets
 * that player's groups.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Rollen-Synchronisation an: eine Discord-Guild mit den Rollen Admin (1), Moderator (2), Spieler (3)
 * und LuckPerms als Dienst des Stand-in-Servers (ein Mock der echten LuckPerms-API) mit Gruppen je Spieler.
 */
abstract class RoleSyncTestBase extends DiscordTestBase {
    /**
     * Deep stubs let tests stub chains such as retrieveMemberById(id).complete() directly.
     */
    final Guild guild = mock(Guild.class, RETURNS_DEEP_STUBS);
    final Role admin = role("1", "Admin");
    final Role moderator = role("2", "Moderator");
    final Role spieler = role("3", "Spieler");
    final LuckPerms luckPerms = mock(LuckPerms.class, RETURNS_DEEP_STUBS);
    /**
     * Group names per player UUID; the getUser answer reads it on every call, so a later put
     * changes what the next lookup sees.
     */
    final Map<UUID, List<String>> groups = new ConcurrentHashMap<>();

    private static Role role(String id, String name) {
        Role role = mock(Role.class);
        when(role.getId()).thenReturn(id);
        when(role.getName()).thenReturn(name);
        return role;
    }

    @Override
    void configure() throws Exception {
        super.configure();
        // writeResource swaps the given text, here turning the role-sync switch from false to
        // true.
        writeResource("config.yml", "  discord-role-sync: false", "  discord-role-sync: true");
        writeResource("Discord-Configs/discord_role-permissions.yml", "sync:\n  enabled: false", "sync:\n  enabled: true");
    }

    @Override
    void beforeEnable() throws Exception {
        super.beforeEnable();
        List<Role> roles = List.of(admin, moderator, spieler);
        when(jda.getGuilds()).thenReturn(List.of(guild));
        // Matches the id exactly; an unknown id yields null.
        when(guild.getRoleById(anyString())).thenAnswer(call -> roles.stream().filter(r -> r.getId().equals(call.getArgument(0))).findFirst().orElse(null));
        // Matches names ignoring case and ignores the boolean, so "moderator" finds the Moderator
        // role.
        when(guild.getRolesByName(anyString(), anyBoolean())).thenAnswer(call -> roles.stream().filter(r -> r.getName().equalsIgnoreCase(call.getArgument(0))).toList());
        // Each call builds a fresh User whose nodes are named group.<name>; with groups moderator
        // and admin it has nodes group.moderator and group.admin, and an unknown UUID gives no
        // nodes.
        when(luckPerms.getUserManager().getUser(any(UUID.class))).thenAnswer(call -> {
            User user = mock(User.class);
            List<Node> nodes = new ArrayList<>();
            for (String group : groups.getOrDefault(call.<UUID>getArgument(0), List.of())) {
                Node node = mock(Node.class);
                when(node.getKey()).thenReturn("group." + group);
                nodes.add(node);
            }
            when(user.getNodes()).thenReturn(nodes);
            return user;
        });
        host.getServer().getServicesManager().register(LuckPerms.class, luckPerms);
    }

    /** Ein Discord-Mitglied mit Rollen, verknüpft mit einem Minecraft-Spieler in LuckPerms-Gruppen */
    Member member(String discordId, String player, List<Role> roles, String... minecraftGroups) throws Exception {
        Member member = mock(Member.class);
        when(member.getId()).thenReturn(discordId);
        when(member.getEffectiveName()).thenReturn(player);
        when(member.getRoles()).thenReturn(roles);
        // Stubs both the REST lookup and the cached lookup, so either path resolves the same
        // member.
        when(guild.retrieveMemberById(discordId).complete()).thenReturn(member);
        when(guild.getMemberById(discordId)).thenReturn(member);
        UUID uuid = host.getServer().getOfflinePlayer(player).getUniqueId();
        // Replaces any earlier groups for this player; calling member() again overwrites, not
        // merges.
        groups.put(uuid, List.of(minecraftGroups));
        ((BanMenu) host.getPlugin()).getDatabaseManager().linkDiscordAccount(uuid, discordId);
        return member;
    }
}
