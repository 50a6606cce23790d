/*
 * Job that loads a domain filter configuration file into the shared DomainFilterManager. It
 * compares the requested domain and version with the pair FilterManager last applied, validates
 * the file, decrypts it, parses the text into a FilterConfig and asks the DomainFilterManager to
 * apply it. On success the pair is recorded and the reload callback runs; on rejection the pair is
 * cleared so the same request is tried again later, and the callback still runs. Failures are
 * logged and returned inside the result rather than thrown.
 */
package app.vpn2;

import app.sytetec.DomainFilterManager;
import app.sytetec.FilterConfig;
import app.keepalive.ConfigDecryptor;
import app.network.ConfigValidator;
import routing.Logger2;

public final class ReloadDomainFilterJob extends z3.i implements g4.p {
    public Object scope;
    public final String domain;
    public final String version;
    public final String filePath;
    public final FilterManager manager;

    public ReloadDomainFilterJob(String str, String str2, String str3, FilterManager filterManager, x3.c_2 continuation) {
        super(2, continuation);
        this.domain = str;
        this.version = str2;
        this.filePath = str3;
        this.manager = filterManager;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        ReloadDomainFilterJob reloadDomainFilterJob = new ReloadDomainFilterJob(this.domain, this.version, this.filePath, this.manager, continuation);
        reloadDomainFilterJob.scope = obj;
        return reloadDomainFilterJob;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ReloadDomainFilterJob) create((r4.a0_2) coroutineScope, (x3.c_2) continuation)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object outcome;
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(obj);
        r4.a0_2 coroutineScope = (r4.a0_2) this.scope;
        FilterManager filterManager = this.manager;
        try {
            Logger2.info(coroutineScope, "Received domain filter reload request", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version), new t3.f_2("file_path", this.filePath)));
            // When h4.h_2.a holds for both the recorded domain and the recorded version, the
            // request counts as already applied and the file is not read. For example, a recorded
            // pair ("a", "1") and a request ("a", "2") fail the version test, so the reload goes
            // on.
            if (h4.h_2.a(filterManager.filterDomain, this.domain) && h4.h_2.a(filterManager.filterVersion, this.version)) {
                Logger2.info(coroutineScope, "Domain filter version unchanged, skipping reload", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version)));
                return new t3.h_2(t3.u_2.a);
            }
            String oldVersion = filterManager.filterVersion;
            // A version never recorded is logged as "none".
            Logger2.info(coroutineScope, "Domain filter version changed, proceeding with reload", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("old_version", oldVersion == null ? "none" : oldVersion), new t3.f_2("new_version", this.version)));
            ConfigValidator validator = new ConfigValidator(filterManager.context, 2);
            ConfigDecryptor decryptor = new ConfigDecryptor(filterManager.context, 25);
            // Validation runs before decryption. Each of the two early failures calls
            // reportReloadFailure with its own reason code, "validate_failed" or "decrypt_failed",
            // before returning.
            if (!validator.validate(this.filePath)) {
                Logger2.error(coroutineScope, "Domain filter configuration file validation failed", u3.t_2.g0(new t3.f_2("file_path", this.filePath)), null);
                FilterManager.reportReloadFailure(filterManager, "validate_failed", this.domain, this.version);
                return new t3.h_2(q0.d_2.s(new Exception("Domain filter configuration file validation failed")));
            }
            // The decryptor receives the path, the domain, the fixed tag "domainfilter" and the
            // version; a null return means no text was produced.
            String decrypted = decryptor.decrypt(this.filePath, this.domain, "domainfilter", this.version);
            if (decrypted == null) {
                Logger2.error(coroutineScope, "Failed to decrypt domain filter configuration file", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version), new t3.f_2("file_path", this.filePath)), null);
                FilterManager.reportReloadFailure(filterManager, "decrypt_failed", this.domain, this.version);
                return new t3.h_2(q0.d_2.s(new Exception("Failed to decrypt domain filter configuration file")));
            }
            Logger2.debug(coroutineScope, "Domain filter configuration file decrypted successfully", u3.t_2.g0(new t3.f_2("decrypted_length", Integer.valueOf(decrypted.length()))));
            // An exception thrown while parsing lands in the catch below and is reported as
            // "reload_exception".
            FilterConfig config = q0.d_2.J(decrypted);
            DomainFilterManager domainFilterManager = (DomainFilterManager) ((t3.d_2) filterManager.filterStore).getValue();
            // The manager fields are set only after applyConfig returns true, so on this path the
            // recorded pair names a configuration that was accepted.
            if (domainFilterManager.applyConfig(config, this.domain, this.version)) {
                filterManager.filterDomain = this.domain;
                filterManager.filterVersion = this.version;
                Logger2.info(coroutineScope, "Domain filter reloaded successfully from configuration file", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version)));
                androidx.activity.e_2 reloadCallback = filterManager.reloadCallback;
                if (reloadCallback != null) {
                    reloadCallback.invoke();
                }
                outcome = t3.u_2.a;
            } else {
                Logger2.error(coroutineScope, "Domain filter manager rejected configuration (failed open to tunnel_all)", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version), new t3.f_2("mode", config.mode)), null);
                // Clearing the pair makes the next request with this same domain and version miss
                // the unchanged check and try again. This path does not call reportReloadFailure.
                filterManager.filterDomain = null;
                filterManager.filterVersion = null;
                androidx.activity.e_2 reloadCallback = filterManager.reloadCallback;
                if (reloadCallback != null) {
                    reloadCallback.invoke();
                }
                outcome = q0.d_2.s(new Exception("Domain filter manager rejected configuration (failed open to tunnel_all)"));
            }
        } catch (Exception e) {
            Logger2.error(coroutineScope, "Exception during domain filter reload", u3.t_2.h0(new t3.f_2("domain", this.domain), new t3.f_2("version", this.version), new t3.f_2("file_path", this.filePath), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            FilterManager.reportReloadFailure(filterManager, "reload_exception", this.domain, this.version);
            outcome = q0.d_2.s(e);
        }
        return new t3.h_2(outcome);
    }
}
