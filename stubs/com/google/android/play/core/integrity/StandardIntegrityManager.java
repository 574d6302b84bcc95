// Stand-in for Google Play's Integrity service. A token is the app's package name, the cloud
// project number and the request hash, Base64 encoded; it carries no integrity or licensing
// verdict. The system property play.integrity.tokensPerProvider (absent: no limit) expires a
// provider after that many tokens. Not shipped in the jar.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StandardIntegrityManager {
    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /**
     * This stub hands back a task that is already complete and rejects only project numbers of
     * zero or below, while the Play service completes the task later, once the device's Play
     * services have answered.
     */
    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        if (request.cloudProjectNumber <= 0) {
            return Tasks.forException(new StandardIntegrityException(-16, "cloud project number is invalid"));
        }
        return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static final class PrepareIntegrityTokenRequest {
        private final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() { return new PrepareIntegrityTokenRequest(cloudProjectNumber); }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        private final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() { return new StandardIntegrityTokenRequest(requestHash); }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;
        private int tokens;

        private StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            if (tokens >= Integer.getInteger("play.integrity.tokensPerProvider", Integer.MAX_VALUE)) {
                return Tasks.forException(new StandardIntegrityException(-19, "integrity token provider is invalid"));
            }
            tokens++;
            String text = "packageName=" + packageName + ";cloudProjectNumber=" + cloudProjectNumber
                    + ";requestHash=" + request.requestHash;
            return Tasks.forResult(new StandardIntegrityToken(
                    Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        private StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() { return token; }
    }
}
