// Host stand-in: repository settings kept in memory: hooks (project and repository state, a repository
// without its own state inherits its project's), branch restrictions, access keys, webhooks, and
// pull requests with their merge strategies.
package examplehost;

import com.atlassian.bitbucket.hook.repository.DeleteRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.DisableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.EnableRepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.GetRepositoryHookSettingsRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookDetails;
import com.atlassian.bitbucket.hook.repository.RepositoryHookRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookSearchRequest;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.hook.repository.RepositoryHookSettings;
import com.atlassian.bitbucket.hook.repository.RepositoryHookType;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.pull.GetPullRequestMergeConfigRequest;
import com.atlassian.bitbucket.pull.PullRequestMergeConfig;
import com.atlassian.bitbucket.pull.PullRequestMergeStrategy;
import com.atlassian.bitbucket.pull.PullRequestSearchRequest;
import com.atlassian.bitbucket.pull.PullRequestService;
import com.atlassian.bitbucket.pull.SetPullRequestMergeConfigRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.ref.restriction.RefRestriction;
import com.atlassian.bitbucket.repository.ref.restriction.RefRestrictionService;
import com.atlassian.bitbucket.repository.ref.restriction.RestrictionSearchRequest;
import com.atlassian.bitbucket.repository.ref.restriction.SetRestrictionRequest;
import com.atlassian.bitbucket.scope.ProjectScope;
import com.atlassian.bitbucket.scope.RepositoryScope;
import com.atlassian.bitbucket.scope.Scope;
import com.atlassian.bitbucket.setting.Settings;
import com.atlassian.bitbucket.ssh.SetSshAccessKeyRequest;
import com.atlassian.bitbucket.ssh.SshAccessKey;
import com.atlassian.bitbucket.ssh.SshAccessKeySearchRequest;
import com.atlassian.bitbucket.ssh.SshAccessKeyService;
import com.atlassian.bitbucket.ssh.SshKey;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.webhooks.Webhook;
import com.atlassian.webhooks.WebhookCreateRequest;
import com.atlassian.webhooks.WebhookSearchRequest;
import com.atlassian.webhooks.WebhookService;
import com.atlassian.webhooks.WebhookUpdateRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * No method of this class checks the current user's permission, whereas the Bitbucket hook, branch
 * restriction and access key services throw an AuthorisationException when the caller lacks admin
 * rights on the repository or project.
 */
public class HostRepositorySettings implements RepositoryHookService, RefRestrictionService, SshAccessKeyService, WebhookService, PullRequestService {
    /** The host's installed hooks, among them the two verify hooks. */
    public static final List<RepositoryHookDetails> HOOKS = Arrays.asList(
            new RepositoryHookDetails("com.atlassian.bitbucket.server.bitbucket-gpg:verify-gpg-signature-hook", "Verify Commit Signature", RepositoryHookType.PRE_RECEIVE),
            new RepositoryHookDetails("com.atlassian.bitbucket.server.bitbucket-bundled-hooks:verify-committer-hook", "Verify Committer", RepositoryHookType.PRE_RECEIVE),
            new RepositoryHookDetails("examplehost:reject-force-push", "Reject Force Push", RepositoryHookType.PRE_RECEIVE),
            new RepositoryHookDetails("examplehost:notify", "Notify", RepositoryHookType.POST_RECEIVE));
    /** The host's merge strategies; a repository without its own configuration allows only the first. */
    public static final List<String> MERGE_STRATEGIES = Arrays.asList("no-ff", "ff", "ff-only", "rebase-no-ff", "squash");

    private final Map<String, Map<String, HookState>> hookStates = new ConcurrentHashMap<>();
    private final Map<Integer, RefRestriction> restrictions = new TreeMap<>();
    private final Map<Integer, SshKey> keys = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, Permission>> keyGrants = new ConcurrentHashMap<>();
    private final Map<Integer, Webhook> webhooks = new TreeMap<>();
    private final Map<Integer, PullRequestMergeConfig> mergeConfigs = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private static class HookState {
        final boolean enabled;
        final Settings settings;

        HookState(boolean enabled, Settings settings) { this.enabled = enabled; this.settings = settings; }
    }

    private static String key(Scope scope) { return scope.getType() + ":" + scope.getResourceId(); }

    private static Scope projectOf(Scope scope) {
        return scope instanceof RepositoryScope ? new ProjectScope(((RepositoryScope) scope).getRepository().getProject()) : scope;
    }

    private HookState ownState(Scope scope, String hookKey) { return hookStates.getOrDefault(key(scope), Map.of()).get(hookKey); }

    /** The scope whose state the hook has here: its own, else its project's. */
    private Scope stateScope(Scope scope, String hookKey) { return ownState(scope, hookKey) != null ? scope : projectOf(scope); }

    private RepositoryHook hook(Scope scope, RepositoryHookDetails details) {
        Scope from = stateScope(scope, details.getKey());
        HookState state = ownState(from, details.getKey());
        return new RepositoryHook(details, state != null && state.enabled, from);
    }

    public Page<RepositoryHook> search(RepositoryHookSearchRequest request, PageRequest pageRequest) {
        return PageUtils.toPage(HOOKS.stream().filter(h -> request.getType() == null || h.getType() == request.getType())
                .map(h -> hook(request.getScope(), h)).collect(Collectors.toList()), pageRequest);
    }

    public RepositoryHook getByKey(Scope scope, String hookKey) {
        return HOOKS.stream().filter(h -> h.getKey().equals(hookKey)).findFirst().map(h -> hook(scope, h)).orElse(null);
    }

    public RepositoryHookSettings getSettings(GetRepositoryHookSettingsRequest request) {
        HookState state = ownState(stateScope(request.getScope(), request.getHookKey()), request.getHookKey());
        return state == null || state.settings == null ? null : new RepositoryHookSettings(state.settings);
    }

    private RepositoryHook setState(RepositoryHookRequest request, boolean enabled) {
        HookState before = ownState(request.getScope(), request.getHookKey());
        Settings settings = request.getSettings() != null ? request.getSettings() : before == null ? null : before.settings;
        hookStates.computeIfAbsent(key(request.getScope()), k -> new ConcurrentHashMap<>()).put(request.getHookKey(), new HookState(enabled, settings));
        return getByKey(request.getScope(), request.getHookKey());
    }

    public RepositoryHook enable(EnableRepositoryHookRequest request) { return setState(request, true); }

    public RepositoryHook disable(DisableRepositoryHookRequest request) { return setState(request, false); }

    public void delete(DeleteRepositoryHookRequest request) {
        hookStates.getOrDefault(key(request.getScope()), new ConcurrentHashMap<>()).remove(request.getHookKey());
    }

    public synchronized Page<RefRestriction> search(RestrictionSearchRequest request, PageRequest pageRequest) {
        String scope = key(request.getScope());
        String project = key(projectOf(request.getScope()));
        return PageUtils.toPage(restrictions.values().stream().filter(r -> key(r.getScope()).equals(scope) || key(r.getScope()).equals(project))
                .collect(Collectors.toList()), pageRequest);
    }

    public synchronized RefRestriction setRestriction(SetRestrictionRequest request) {
        restrictions.values().removeIf(r -> key(r.getScope()).equals(key(request.getScope())) && r.getMatcher().equals(request.getMatcher())
                && r.getType() == request.getType());
        RefRestriction restriction = new RefRestriction(ids.incrementAndGet(), request.getScope(), request.getMatcher(), request.getType(),
                new ArrayList<>(request.getAccessGrants()));
        restrictions.put(restriction.getId(), restriction);
        return restriction;
    }

    public synchronized void removeRefRestriction(int id) { restrictions.remove(id); }

    public SshKey addKey(String label, String text) {
        SshKey key = new SshKey(ids.incrementAndGet(), label, text);
        keys.put(key.getId(), key);
        return key;
    }

    public Page<SshAccessKey> search(SshAccessKeySearchRequest request, PageRequest pageRequest) {
        Permission minimum = request.getMinimumPermission() == null ? Permission.REPO_READ : request.getMinimumPermission();
        return PageUtils.toPage(keyGrants.getOrDefault(request.getScope().getResourceId(), Map.of()).entrySet().stream()
                .filter(e -> HostSecurity.implies(e.getValue(), minimum))
                .map(e -> new SshAccessKey(keys.get(e.getKey()), e.getValue())).collect(Collectors.toList()), pageRequest);
    }

    public SshAccessKey set(SetSshAccessKeyRequest request) {
        keyGrants.computeIfAbsent(request.getRepository().getId(), k -> new LinkedHashMap<>()).put(request.getKeyId(), request.getPermission());
        return new SshAccessKey(keys.get(request.getKeyId()), request.getPermission());
    }

    public void revoke(int keyId, Repository repository) {
        keyGrants.getOrDefault(repository.getId(), new LinkedHashMap<>()).remove(keyId);
    }

    public synchronized List<Webhook> search(WebhookSearchRequest request) {
        return webhooks.values().stream().filter(w -> request.getScope() == null || w.getScope().equals(request.getScope())).collect(Collectors.toList());
    }

    public synchronized Webhook create(WebhookCreateRequest request) {
        Webhook webhook = new Webhook(ids.incrementAndGet(), request);
        webhooks.put(webhook.getId(), webhook);
        return webhook;
    }

    public synchronized Webhook update(int id, WebhookUpdateRequest request) {
        Webhook webhook = new Webhook(id, request);
        webhooks.put(id, webhook);
        return webhook;
    }

    public synchronized boolean delete(int id) { return webhooks.remove(id) != null; }

    /** The example host has no pull requests: nothing of it opens one. */
    public long count(PullRequestSearchRequest request) { return 0; }

    public PullRequestMergeConfig getMergeConfig(GetPullRequestMergeConfigRequest request) {
        return mergeConfigs.getOrDefault(request.getRepository().getId(), config(MERGE_STRATEGIES.get(0), Set.of(MERGE_STRATEGIES.get(0))));
    }

    public void setMergeConfig(SetPullRequestMergeConfigRequest request) {
        mergeConfigs.put(request.getRepository().getId(), config(request.getDefaultStrategyId(), Set.copyOf(request.getEnabledStrategyIds())));
    }

    private static PullRequestMergeConfig config(String defaultId, Set<String> enabled) {
        return new PullRequestMergeConfig(new PullRequestMergeStrategy(defaultId, true),
                MERGE_STRATEGIES.stream().map(id -> new PullRequestMergeStrategy(id, enabled.contains(id))).collect(Collectors.toList()));
    }
}
