/*
 * Screens chat messages per player through three checks in fixed order: a per-player cooldown, a
 * word or regex filter, and a link filter built from blacklists, a whitelist and blocked domain
 * endings. Filter lists are read from ConfigManager once at construction and again on
 * reloadFilters, while switches such as enabled flags and the filter mode are read on every
 * message. Platform subclasses supply message delivery and permission checks, which every check
 * consults before applying its rule.
 */
package de.torranor.banmenu.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ChatManager {
    protected ConfigManager configManager;
    protected DatabaseManager databaseManager;
    /**
     * Time in milliseconds of each player's last message that passed the cooldown; entries are
     * never removed here.
     */
    protected Map<UUID, Long> lastChatTime = new HashMap<>();
    protected List<String> blacklist;
    protected List<Pattern> regexPatterns;
    
    protected List<String> advertisingBlacklist;
    protected List<String> advertisingDomainEndingsBlacklist;
    protected List<String> advertisingWhitelist;
    
    private static final Pattern URL_PATTERN = Pattern.compile(
        "(?i)\\b((?:https?://|ftp://|www\\.)?[\\w\\-]+(?:\\.[\\w\\-]+)+(?:[\\w\\-.,@?^=%&:/~+#]*[\\w\\-@?^=%&/~+#])?)",
        Pattern.CASE_INSENSITIVE
    );
    
    /**
     * Requires at least three dot-separated labels ending in two or more letters, e.g.
     * "play.example.net".
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
        "(?i)\\b([\\w\\-]+(?:\\.[\\w\\-]+)+\\.[a-z]{2,})\\b",
        Pattern.CASE_INSENSITIVE
    );
    
    public ChatManager(ConfigManager configManager, DatabaseManager databaseManager) {
        this.configManager = configManager;
        this.databaseManager = databaseManager;
        loadFilters();
    }
    
    /**
     * The cooldown runs first and records its timestamp before the filters, so a message later
     * blocked by a filter still starts the cooldown; the cooldown sends its own reply, the two
     * filters get theirs here.
     */
    public boolean checkChat(UUID uuid, String message) {
        if (!checkChatDelay(uuid)) {
            return false;
        }
        if (!checkChatFilter(uuid, message)) {
            sendMessage(uuid, configManager.getMessage("chat-filtered"));
            return false;
        }
        if (!checkAdvertising(uuid, message)) {
            sendMessage(uuid, configManager.getMessage("chat-advertising-blocked"));
            return false;
        }
        return true;
    }
    
    private boolean checkChatDelay(UUID uuid) {
        if (!configManager.getConfigBoolean("chat.delay.enabled")) {
            return true;
        }
        if (hasBypassPermission(uuid, "banmenu.bypasschatdelay")) {
            return true;
        }
        int delay = configManager.getConfigInt("chat.delay.seconds");
        long now = System.currentTimeMillis();
        long lastTime = lastChatTime.getOrDefault(uuid, 0L);
        // Example: delay 3, last message 1200 ms ago gives 1200 < 3000, so the message is refused
        // and remaining = (3000 - 1200) / 1000 = 1 by integer division, rounding down.
        if (now - lastTime < delay * 1000) {
            long remaining = (delay * 1000 - (now - lastTime)) / 1000;
            String message = configManager.getMessage("chat-delay", Map.of("seconds", String.valueOf(remaining)));
            sendMessage(uuid, message);
            return false;
        }
        // Only messages that pass update the timestamp, so refused attempts do not extend the
        // wait.
        lastChatTime.put(uuid, now);
        return true;
    }
    
    private boolean checkChatFilter(UUID uuid, String message) {
        if (!configManager.getConfigBoolean("chat.filter.enabled")) {
            return true;
        }
        if (hasBypassPermission(uuid, "banmenu.bypasschatfilter")) {
            return true;
        }
        // Missing, empty or unrecognised modes let every message through.
        String mode = configManager.getConfigString("chat.filter.mode");
        if (mode == null || mode.isEmpty()) {
            return true;
        }
        boolean caseSensitive = configManager.getConfigBoolean("chat.filter.case-sensitive");
        if (mode.equalsIgnoreCase("blacklist")) {
            return checkBlacklist(message, caseSensitive);
        } else if (mode.equalsIgnoreCase("regex")) {
            return checkRegex(message, caseSensitive);
        }
        return true;
    }
    
    private boolean checkBlacklist(String message, boolean caseSensitive) {
        // Plain substring search, so an entry "ass" also blocks "class"; case is folded on both
        // sides unless case-sensitive is set.
        String checkMessage = caseSensitive ? message : message.toLowerCase();
        for (String word : blacklist) {
            String checkWord = caseSensitive ? word : word.toLowerCase();
            if (checkMessage.contains(checkWord)) {
                return false;
            }
        }
        return true;
    }
    
    private boolean checkRegex(String message, boolean caseSensitive) {
        // Case handling is fixed when the patterns are compiled in loadFiltersFromConfig, so a
        // change of chat.filter.case-sensitive takes effect on reload.
        for (Pattern pattern : regexPatterns) {
            if (pattern.matcher(message).find()) {
                return false;
            }
        }
        return true;
    }
    
    private boolean checkAdvertising(UUID uuid, String message) {
        if (!configManager.getConfigBoolean("chat.advertising.enabled")) {
            return true;
        }
        
        if (hasBypassPermission(uuid, "banmenu.bypassadvertising")) {
            return true;
        }
        
        if (containsBlockedLink(message)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Precedence per found domain: blacklist blocks, then whitelist exempts, then a blacklisted
     * ending blocks; the first blocking hit ends the scan, an exempt or unmatched domain moves on
     * to the next match.
     */
    private boolean containsBlockedLink(String message) {
        Matcher urlMatcher = URL_PATTERN.matcher(message);
        while (urlMatcher.find()) {
            String url = urlMatcher.group(1).toLowerCase();
            // Null or empty domains are skipped, i.e. not blocked.
            String domain = extractDomain(url);
            
            if (domain != null && !domain.isEmpty()) {
                if (isDomainBlacklisted(domain)) {
                    return true;
                }
                if (isDomainWhitelisted(domain)) {
                    continue;
                }
                if (isDomainEndingBlacklisted(domain)) {
                    return true;
                }
            }
        }
        
        Matcher domainMatcher = DOMAIN_PATTERN.matcher(message);
        while (domainMatcher.find()) {
            String domain = domainMatcher.group(1).toLowerCase();
            if (!message.toLowerCase().contains("http://" + domain) &&
                !message.toLowerCase().contains("https://" + domain) &&
                !message.toLowerCase().contains("www." + domain)) {
                if (isDomainBlacklisted(domain)) {
                    return true;
                }
                if (isDomainWhitelisted(domain)) {
                    continue;
                }
                if (isDomainEndingBlacklisted(domain)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private boolean isDomainBlacklisted(String domain) {
        if (advertisingBlacklist == null || advertisingBlacklist.isEmpty()) {
            return false;
        }
        String domainWithoutWww = domain.startsWith("www.") ? domain.substring(4) : domain;
        for (String blacklistedDomain : advertisingBlacklist) {
            String blacklistedDomainLower = blacklistedDomain.toLowerCase();
            String blacklistedWithoutWww = blacklistedDomainLower.startsWith("www.") ? 
                blacklistedDomainLower.substring(4) : blacklistedDomainLower;
            if (domainWithoutWww.equals(blacklistedWithoutWww)) {
                return true;
            }
            // Matches subdomains of a listed domain, e.g. listed "example.com" blocks
            // "shop.example.com"; the dot prevents "badexample.com" from matching.
            if (domainWithoutWww.endsWith("." + blacklistedWithoutWww)) {
                return true;
            }
            // The reverse direction also blocks: listed "shop.example.com" blocks a message naming
            // just "example.com".
            if (blacklistedWithoutWww.endsWith("." + domainWithoutWww)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isDomainEndingBlacklisted(String domain) {
        if (advertisingDomainEndingsBlacklist == null || advertisingDomainEndingsBlacklist.isEmpty()) {
            return false;
        }
        String domainLower = domain.toLowerCase();
        for (String ending : advertisingDomainEndingsBlacklist) {
            String endingLower = ending.toLowerCase();
            // Entries are accepted with or without a leading dot: "net" and ".net" both become
            // ".net", which matches "example.net" but not a bare "net".
            String endingWithDot = endingLower.startsWith(".") ? endingLower : "." + endingLower;
            if (domainLower.endsWith(endingWithDot)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Uses the same three-way comparison as isDomainBlacklisted, so a whitelisted subdomain also
     * exempts its parent domain.
     */
    private boolean isDomainWhitelisted(String domain) {
        String domainWithoutWww = domain.startsWith("www.") ? domain.substring(4) : domain;
        for (String whitelistedDomain : advertisingWhitelist) {
            String whitelistedDomainLower = whitelistedDomain.toLowerCase();
            String whitelistedWithoutWww = whitelistedDomainLower.startsWith("www.") ? 
                whitelistedDomainLower.substring(4) : whitelistedDomainLower;
            // Exakte Übereinstimmung (mit oder ohne www)
            if (domainWithoutWww.equals(whitelistedWithoutWww)) {
                return true;
            }
            // Subdomain-Check: domain könnte subdomain von whitelistedDomain sein
            if (domainWithoutWww.endsWith("." + whitelistedWithoutWww)) {
                return true;
            }
            // Subdomain-Check: whitelistedDomain könnte subdomain von domain sein
            if (whitelistedWithoutWww.endsWith("." + domainWithoutWww)) {
                return true;
            }
        }
        return false;
    }
    
    private String extractDomain(String url) {
        try {
            url = url.replaceFirst("^(https?://|ftp://)", "");
            if (url.startsWith("www.")) {
                url = url.substring(4);
            }
            int slashIndex = url.indexOf('/');
            if (slashIndex > 0) {
                url = url.substring(0, slashIndex);
            }
            int colonIndex = url.indexOf(':');
            if (colonIndex > 0) {
                url = url.substring(0, colonIndex);
            }
            return url.trim();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Fresh lists are created on every load so a reload replaces rather than appends; config
     * values that are not lists leave the matching filter empty.
     */
    private void loadFilters() {
        blacklist = new ArrayList<>();
        regexPatterns = new ArrayList<>();
        advertisingBlacklist = new ArrayList<>();
        advertisingDomainEndingsBlacklist = new ArrayList<>();
        advertisingWhitelist = new ArrayList<>();
        loadFiltersFromConfig();
    }
    
    protected void loadFiltersFromConfig() {
        Object blacklistObj = configManager.getConfig("chat.filter.blacklist");
        if (blacklistObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> blacklistList = (List<String>) blacklistObj;
            blacklist.addAll(blacklistList);
        }
        
        Object regexObj = configManager.getConfig("chat.filter.regex");
        if (regexObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> regexList = (List<String>) regexObj;
            boolean caseSensitive = configManager.getConfigBoolean("chat.filter.case-sensitive");
            for (String patternStr : regexList) {
                try {
                    // Patterns that fail to compile are logged and skipped, so one bad entry does
                    // not disable the rest.
                    int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
                    regexPatterns.add(Pattern.compile(patternStr, flags));
                } catch (Exception e) {
                    java.util.logging.Logger.getLogger("BanMenu").warning("Ungültiges Regex-Muster im Chat-Filter: " + patternStr + " (" + e.getMessage() + ")");
                }
            }
        }
        
        Object advertisingBlacklistObj = configManager.getConfig("chat.advertising.blacklist");
        if (advertisingBlacklistObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> advertisingBlacklistList = (List<String>) advertisingBlacklistObj;
            // The clear calls keep a direct call of this method from duplicating entries, since it
            // is protected and can run without loadFilters.
            advertisingBlacklist.clear();
            advertisingBlacklist.addAll(advertisingBlacklistList);
        }
        
        Object domainEndingsBlacklistObj = configManager.getConfig("chat.advertising.domain-endings-blacklist");
        if (domainEndingsBlacklistObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> domainEndingsBlacklistList = (List<String>) domainEndingsBlacklistObj;
            advertisingDomainEndingsBlacklist.clear();
            advertisingDomainEndingsBlacklist.addAll(domainEndingsBlacklistList);
        }
        
        Object whitelistObj = configManager.getConfig("chat.advertising.whitelist");
        if (whitelistObj instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> whitelistList = (List<String>) whitelistObj;
            advertisingWhitelist.clear();
            advertisingWhitelist.addAll(whitelistList);
        }
    }
    
    public void reloadFilters() {
        loadFilters();
    }
    
    protected abstract void sendMessage(UUID uuid, String message);
    protected abstract boolean hasBypassPermission(UUID uuid, String permission);
}
