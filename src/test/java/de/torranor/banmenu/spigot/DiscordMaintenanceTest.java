/*
 * Drives Discord's /maintenance command through mocked slash events. It checks who may use it, the
 * cooldown between uses, the message in channel 400 and the bot's presence. Permission comes
 * either from the Team role or from a Discord account linked to a player who has
 * banmenu.maintenance.use. The plugin must find the Team role by name, because looking it up as an
 * ID throws. The maintenance helper builds each event the same way and fires it at once, so
 * callers only choose subcommand, user and roles.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Discord /maintenance on|off: Berechtigung über verknüpften Account oder Rolle, Abklingzeit, Statusnachricht und Bot-Status */
class DiscordMaintenanceTest extends DiscordTestBase {
    private final TextChannel maintenanceChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    private final Guild guild = mock(Guild.class, RETURNS_DEEP_STUBS);
    private final Role team = mock(Role.class);

    @Override
    void configure() throws Exception {
        super.configure();
        writeResource("config.yml", "  discord-maintenance: false", "  discord-maintenance: true");
        writeResource("Discord-Configs/discord.yml", "maintenance-channel-id: ''", "maintenance-channel-id: '400'");
        // Turns the single empty channel-id into a channel-ids list holding 400, the channel the
        // mock answers for.
        writeResource("maintenance.yml", "discord-messages:\n  channel-id: ''", "discord-messages:\n  channel-ids: [400]");
        writeResource("Discord-Configs/discord.yml", "    allowed-roles: []\n    cooldown-bypass-roles", "    allowed-roles: ['Team']\n    cooldown-bypass-roles");
        when(jda.getTextChannelById("400")).thenReturn(maintenanceChannel);
        // Looking up 'Team' as an ID throws, as JDA does for non-numeric IDs, so only the name
        // lookup on the next line can find the role.
        when(guild.getRoleById("Team")).thenThrow(new NumberFormatException("keine ID"));
        when(guild.getRolesByName("Team", true)).thenReturn(List.of(team));
    }

    private SlashCommandInteractionEvent maintenance(String subcommand, String userId, List<Role> roles) {
        SlashCommandInteractionEvent event = slash("maintenance", userId, "400");
        when(event.getSubcommandName()).thenReturn(subcommand);
        // With no zeit option, no duration is passed.
        when(event.getOption("zeit")).thenReturn(null);
        when(event.getGuild()).thenReturn(guild);
        when(event.getMember().getRoles()).thenReturn(roles);
        fire(event);
        return event;
    }

    @Test
    void maintenanceFromDiscordNeedsPermissionHonoursCooldownAndReportsStatus() throws Exception {
        run("join Steve", "perm Steve banmenu.maintenance.use");
        // User 777 has no link and no roles, so the request is refused even though Steve holds the
        // permission in game.
        String refused = hookMessage(maintenance("on", "777", List.of()));
        assertTrue(refused.contains("keine Berechtigung"), refused);

        assertTrue(hookMessage(maintenance("on", "777", List.of(team))).contains("erfolgreich aktiviert"));
        await("Der Wartungsmodus wurde aktiviert!");
        verify(maintenanceChannel, timeout(5000).atLeastOnce()).sendMessage(contains("Wartungsmodus"));
        verify(jda.getPresence(), timeout(5000)).setActivity(argThat(activity -> activity.getName().startsWith("Wartung")));

        // A second 'on' from the same user right after is held back by the cooldown and told to
        // wait.
        assertTrue(hookMessage(maintenance("on", "777", List.of(team))).contains("warten"));

        Thread.sleep(1100); // Statusnachrichten werden höchstens einmal je Sekunde gesendet
        ((BanMenu) host.getPlugin()).getDatabaseManager().linkDiscordAccount(host.getServer().getPlayer("Steve").getUniqueId(), "888");
        // User 888 has no roles, so success here can only come from the link to Steve and his
        // banmenu.maintenance.use permission.
        assertTrue(hookMessage(maintenance("off", "888", List.of())).contains("erfolgreich deaktiviert"));
        await("Der Wartungsmodus wurde deaktiviert!");
        verify(maintenanceChannel, timeout(5000).atLeastOnce()).sendMessage(contains("beendet"));
    }
}
