/*
 * Holds the agent's settings bound from configuration under the "agent" prefix, as a tree of
 * mutable nested beans with in-code defaults. The main gating logic lives in isCollectorAvailable
 * and the Platform methods, which combine two independent controls: per-phase boolean feature
 * flags and the configured installation tier. A phase or Git feature counts as enabled only when
 * both its flag is on and the tier includes the tier that feature needs. The remaining nested
 * classes (manager connection, upload buffering, identity files, discovery, session, CLI mode,
 * per-collector entries) are plain holders read elsewhere.
 */
package com.miterex.agent.config;

import com.miterex.contract.InstallationTier;
import com.miterex.contract.SourceToolDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "agent")
public class AgentProperties {

    /**
     * Each nested section is created eagerly, so its getter returns the defaults even when the
     * matching section is absent from configuration; only an explicit setter call with null
     * changes that.
     */
    private Manager manager = new Manager();
    private Upload upload = new Upload();
    private Identity identity = new Identity();
    private Privacy privacy = new Privacy();
    private User user = new User();
    private Platform platform = new Platform();
    private Discovery discovery = new Discovery();
    private Session session = new Session();
    private Cli cli = new Cli();
    /**
     * Starts as an empty list rather than null; a bound collector list replaces it wholesale
     * through the setter.
     */
    private List<CollectorConfig> collectors = new ArrayList<>();

    public Manager getManager() { return manager; }
    public void setManager(Manager manager) { this.manager = manager; }
    public Upload getUpload() { return upload; }
    public void setUpload(Upload upload) { this.upload = upload; }
    public Identity getIdentity() { return identity; }
    public void setIdentity(Identity identity) { this.identity = identity; }
    public Privacy getPrivacy() { return privacy; }
    public void setPrivacy(Privacy privacy) { this.privacy = privacy; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Platform getPlatform() { return platform; }
    public void setPlatform(Platform platform) { this.platform = platform; }
    public Discovery getDiscovery() { return discovery; }
    public void setDiscovery(Discovery discovery) { this.discovery = discovery; }
    public Session getSession() { return session; }
    public void setSession(Session session) { this.session = session; }
    public Cli getCli() { return cli; }
    public void setCli(Cli cli) { this.cli = cli; }
    public List<CollectorConfig> getCollectors() { return collectors; }
    public void setCollectors(List<CollectorConfig> collectors) { this.collectors = collectors; }

    /**
     * Returns true if the collector should appear in active factories.
     * Checks the installation tier and whether the platform phase for the collector is enabled.
     */
    public boolean isCollectorAvailable(String configType) {
        // Phase 1 is a global kill switch: when its flag is off, every collector, known or
        // unknown, is reported unavailable before any descriptor lookup happens.
        if (!platform.isPhase1Foundation()) {
            return false;
        }
        var descriptor = SourceToolDescriptor.findByConfigType(configType);
        // An empty Optional means the config type matches no built-in descriptor, so tier checks
        // against a descriptor cannot apply and the answer rests on the Phase 3 gate alone, which
        // needs both its flag and an installation tier that includes TIER_3_INTEGRATION.
        if (descriptor.isEmpty()) {
            // Unknown/custom source tool — only available through the YAML registry (Phase 3)
            return platform.isPhase3YamlRegistry();
        }
        // The tier check comes before the Phase 2 check, so a tool whose minimum tier the
        // installation does not include is rejected even when every feature flag is on.
        if (!platform.getInstallationTier().includes(descriptor.get().minimumTier())) {
            return false;
        }
        // Collectors needing Tier 2 or higher also require Phase 2
        if (descriptor.get().minimumTier().level() >= InstallationTier.TIER_2_ANALYTICS.level()) {
            // Example: installation tier TIER_2_ANALYTICS and a descriptor whose minimum tier is
            // TIER_2_ANALYTICS pass the tier check, the level comparison is true, and the result
            // becomes the phase2Collectors flag. Turning that flag off hides the tool, while a
            // tool whose minimum tier ranks below TIER_2_ANALYTICS still returns true.
            return platform.isPhase2Collectors();
        }
        return true;
    }

    /**
     * True when Git context capture is enabled (Tier 2 or higher).
     */
    public boolean isGitContextCaptureEnabled() {
        // Delegates to Platform so the flag-and-tier rule for this feature is defined in one
        // place.
        return platform.isGitContextCaptureEnabled();
    }

    /**
     * True when advanced Git intelligence (Tier 3 or higher) is enabled.
     */
    public boolean isGitContextAdvancedEnabled() {
        return platform.isGitContextAdvancedEnabled();
    }

    /**
     * True when enterprise Git governance (Tier 4 or higher) is enabled.
     */
    public boolean isGitContextEnterpriseEnabled() {
        return platform.isGitContextEnterpriseEnabled();
    }

    /**
     * Every phaseN and Git-context method here ANDs a FeatureFlags value with an includes check on
     * installationTier, so lowering the tier can switch a feature off even when its flag stays
     * true.
     */
    public static class Platform {
        /**
         * The default tier is TIER_4_CLOUD, the highest tier named in this class, so the tier side
         * of the checks below is chosen for the broadest installation unless configuration lowers
         * it.
         */
        private InstallationTier installationTier = InstallationTier.TIER_4_CLOUD;
        private boolean autoDiscovery = true;
        private FeatureFlags features = new FeatureFlags();

        public InstallationTier getInstallationTier() { return installationTier; }
        public void setInstallationTier(InstallationTier installationTier) { this.installationTier = installationTier; }
        public boolean isAutoDiscovery() { return autoDiscovery; }
        public void setAutoDiscovery(boolean autoDiscovery) { this.autoDiscovery = autoDiscovery; }
        public FeatureFlags getFeatures() { return features; }
        public void setFeatures(FeatureFlags features) { this.features = features; }

        public boolean isPhase1Foundation() {
            // Unlike the other phase checks, Phase 1 consults only its flag and applies no tier
            // condition.
            return features.isPhase1Foundation();
        }

        public boolean isPhase2Collectors() {
            // Needs both the Phase 2 flag and a tier that includes TIER_2_ANALYTICS;
            // isCollectorAvailable relies on this when a descriptor's minimum tier is
            // TIER_2_ANALYTICS or higher.
            return features.isPhase2Collectors() && installationTier.includes(InstallationTier.TIER_2_ANALYTICS);
        }

        public boolean isPhase3YamlRegistry() {
            return features.isPhase3YamlRegistry() && installationTier.includes(InstallationTier.TIER_3_INTEGRATION);
        }

        public boolean isPhase4PushIngest() {
            // Its flag defaults to false, so push ingest stays off at any tier until configuration
            // sets it.
            return features.isPhase4PushIngest() && installationTier.includes(InstallationTier.TIER_4_CLOUD);
        }

        public boolean isGitContextCaptureEnabled() {
            return features.isGitContextCapture() && installationTier.includes(InstallationTier.TIER_2_ANALYTICS);
        }

        public boolean isGitContextQueryEnabled() {
            return features.isGitContextQuery() && installationTier.includes(InstallationTier.TIER_3_INTEGRATION);
        }

        public boolean isGitContextAdvancedEnabled() {
            // Requires the same tier as Git query but reads a separate flag, so the two can be
            // switched independently.
            return features.isGitContextAdvanced() && installationTier.includes(InstallationTier.TIER_3_INTEGRATION);
        }

        public boolean isGitContextEnterpriseEnabled() {
            return features.isGitContextEnterprise() && installationTier.includes(InstallationTier.TIER_4_CLOUD);
        }
    }

    /**
     * Raw switches only; callers are expected to go through the Platform methods, which add the
     * tier condition, rather than read these directly.
     */
    public static class FeatureFlags {
        private boolean phase1Foundation = true;
        private boolean phase2Collectors = true;
        private boolean phase3YamlRegistry = true;
        /**
         * The only flag that defaults to off; every other phase and Git flag starts enabled.
         */
        private boolean phase4PushIngest = false;
        private boolean gitContextCapture = true;
        private boolean gitContextQuery = true;
        private boolean gitContextAdvanced = true;
        private boolean gitContextEnterprise = true;

        public boolean isPhase1Foundation() { return phase1Foundation; }
        public void setPhase1Foundation(boolean phase1Foundation) { this.phase1Foundation = phase1Foundation; }
        public boolean isPhase2Collectors() { return phase2Collectors; }
        public void setPhase2Collectors(boolean phase2Collectors) { this.phase2Collectors = phase2Collectors; }
        public boolean isPhase3YamlRegistry() { return phase3YamlRegistry; }
        public void setPhase3YamlRegistry(boolean phase3YamlRegistry) { this.phase3YamlRegistry = phase3YamlRegistry; }
        public boolean isPhase4PushIngest() { return phase4PushIngest; }
        public void setPhase4PushIngest(boolean phase4PushIngest) { this.phase4PushIngest = phase4PushIngest; }
        public boolean isGitContextCapture() { return gitContextCapture; }
        public void setGitContextCapture(boolean gitContextCapture) { this.gitContextCapture = gitContextCapture; }
        public boolean isGitContextQuery() { return gitContextQuery; }
        public void setGitContextQuery(boolean gitContextQuery) { this.gitContextQuery = gitContextQuery; }
        public boolean isGitContextAdvanced() { return gitContextAdvanced; }
        public void setGitContextAdvanced(boolean gitContextAdvanced) { this.gitContextAdvanced = gitContextAdvanced; }
        public boolean isGitContextEnterprise() { return gitContextEnterprise; }
        public void setGitContextEnterprise(boolean gitContextEnterprise) { this.gitContextEnterprise = gitContextEnterprise; }
    }

    /**
     * Connection settings for the manager endpoint; the proxy fields have no defaults and stay
     * null when not configured.
     */
    public static class Manager {
        private String url = "http://localhost:28477";
        private String apiKey = "dev-agent-key";
        private String proxyHost;
        /**
         * A boxed Integer, so an unset port stays null and can be told apart from an explicit 0.
         */
        private Integer proxyPort;
        private String proxyUsername;
        private String proxyPassword;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getApiKey() { return apiKey; }
        public void setApiKey(String apiKey) { this.apiKey = apiKey; }
        public String getProxyHost() { return proxyHost; }
        public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }
        public Integer getProxyPort() { return proxyPort; }
        public void setProxyPort(Integer proxyPort) { this.proxyPort = proxyPort; }
        public String getProxyUsername() { return proxyUsername; }
        public void setProxyUsername(String proxyUsername) { this.proxyUsername = proxyUsername; }
        public String getProxyPassword() { return proxyPassword; }
        public void setProxyPassword(String proxyPassword) { this.proxyPassword = proxyPassword; }
    }

    /**
     * Controls how often upload work runs and how large the local buffer may grow before limits
     * apply.
     */
    public static class Upload {
        private int batchIntervalSeconds = 2;
        private int scanIntervalSeconds = 3;
        private int maxBatchSize = 500;
        /**
         * Placed in the same .agent-retry directory under the user's home as the identity files
         * below.
         */
        private String bufferPath = "${user.home}/.agent-retry/buffer.db";
        private int bufferMaxRows = 50000;
        /**
         * 168 hours is 7 days of retained buffer rows.
         */
        private int bufferMaxAgeHours = 168;
        /**
         * Computed in int arithmetic as 268,435,456 (256 MiB), which fits in an int before
         * widening to long; raising the multiplier past 2047 MiB would overflow unless one operand
         * is made a long.
         */
        private long bufferMaxBytes = 256 * 1024 * 1024;

        public int getBatchIntervalSeconds() { return batchIntervalSeconds; }
        public void setBatchIntervalSeconds(int batchIntervalSeconds) { this.batchIntervalSeconds = batchIntervalSeconds; }
        public int getScanIntervalSeconds() { return scanIntervalSeconds; }
        public void setScanIntervalSeconds(int scanIntervalSeconds) { this.scanIntervalSeconds = scanIntervalSeconds; }
        public int getMaxBatchSize() { return maxBatchSize; }
        public void setMaxBatchSize(int maxBatchSize) { this.maxBatchSize = maxBatchSize; }
        public String getBufferPath() { return bufferPath; }
        public void setBufferPath(String bufferPath) { this.bufferPath = bufferPath; }
        public int getBufferMaxRows() { return bufferMaxRows; }
        public void setBufferMaxRows(int bufferMaxRows) { this.bufferMaxRows = bufferMaxRows; }
        public int getBufferMaxAgeHours() { return bufferMaxAgeHours; }
        public void setBufferMaxAgeHours(int bufferMaxAgeHours) { this.bufferMaxAgeHours = bufferMaxAgeHours; }
        public long getBufferMaxBytes() { return bufferMaxBytes; }
        public void setBufferMaxBytes(long bufferMaxBytes) { this.bufferMaxBytes = bufferMaxBytes; }
    }

    /**
     * File locations for the agent's persistent id and its lock file, both under the .agent-retry
     * directory in the user's home.
     */
    public static class Identity {
        private String idFile = "${user.home}/.agent-retry/agent-id";
        private String lockFile = "${user.home}/.agent-retry/agent.lock";

        public String getIdFile() { return idFile; }
        public void setIdFile(String idFile) { this.idFile = idFile; }
        public String getLockFile() { return lockFile; }
        public void setLockFile(String lockFile) { this.lockFile = lockFile; }
    }

    /**
     * Optional user details; all three fields default to null when not configured.
     */
    public static class User {
        private String email;
        private String displayName;
        private String osUsername;

        public String getEmail() { return email; }
        public void setEmail(String email) { this.email = email; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String displayName) { this.displayName = displayName; }
        public String getOsUsername() { return osUsername; }
        public void setOsUsername(String osUsername) { this.osUsername = osUsername; }
    }

    public static class Privacy {
        /**
         * Off by default, so full prompt storage happens only when configuration turns it on.
         */
        private boolean storeFullPrompts = false;

        public boolean isStoreFullPrompts() { return storeFullPrompts; }
        public void setStoreFullPrompts(boolean storeFullPrompts) { this.storeFullPrompts = storeFullPrompts; }
    }

    /**
     * One entry per configured collector in the collectors list; an entry is enabled by default
     * and uses AUTO discovery unless set otherwise.
     */
    public static class CollectorConfig {
        private String type;
        private boolean enabled = true;
        /**
         * No default, so under FIXED or SUPPLEMENT discovery a collector entry without this value
         * has no configured path to add.
         */
        private String watchPath;
        /** AUTO/FIXED/SUPPLEMENT — how the collector discovers workspaces/sessions. */
        private DiscoveryMode discoveryMode = DiscoveryMode.AUTO;

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public String getWatchPath() { return watchPath; }
        public void setWatchPath(String watchPath) { this.watchPath = watchPath; }
        public DiscoveryMode getDiscoveryMode() { return discoveryMode; }
        public void setDiscoveryMode(DiscoveryMode discoveryMode) { this.discoveryMode = discoveryMode; }
    }

    public enum DiscoveryMode {
        /** Full auto-discovery. */
        AUTO,
        /** Use only the configured watchPath; skip auto-discovery. */
        FIXED,
        /** Auto-discovery combined with watchPath. */
        SUPPLEMENT
    }

    /**
     * Defaults bound auto-discovery to items seen in the last 30 days and refresh it every 300
     * seconds, which is 5 minutes.
     */
    public static class Discovery {
        private int recencyDays = 30;
        private int refreshIntervalSeconds = 300;

        public int getRecencyDays() { return recencyDays; }
        public void setRecencyDays(int recencyDays) { this.recencyDays = recencyDays; }
        public int getRefreshIntervalSeconds() { return refreshIntervalSeconds; }
        public void setRefreshIntervalSeconds(int refreshIntervalSeconds) { this.refreshIntervalSeconds = refreshIntervalSeconds; }
    }

    public static class Session {
        /**
         * Idle period after which a session is treated as complete; the default is 30 minutes.
         */
        private int idleCompleteMinutes = 30;

        public int getIdleCompleteMinutes() { return idleCompleteMinutes; }
        public void setIdleCompleteMinutes(int idleCompleteMinutes) { this.idleCompleteMinutes = idleCompleteMinutes; }
    }

    public static class Cli {
        /**
         * Defaults to "run"; any value other than "discover" leaves isDiscover false.
         */
        private String command = "run";

        public String getCommand() { return command; }
        public void setCommand(String command) { this.command = command; }
        /**
         * The literal is the receiver, so a null command yields false instead of throwing, and
         * matching ignores case, so "DISCOVER" also selects discover mode.
         */
        public boolean isDiscover() { return "discover".equalsIgnoreCase(command); }
    }
}
