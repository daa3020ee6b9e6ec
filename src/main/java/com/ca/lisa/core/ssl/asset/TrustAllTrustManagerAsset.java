/*
 * Supplies a trust manager array asset whose single X509TrustManager accepts any certificate chain
 * from a client or server. It rejects a certificate only through two optional checks: its validity
 * period, and commons-ssl's Certificates.checkCRL. Both flags are read from the asset context when
 * createInstance runs and are fixed into the manager it builds. Its type string matches the
 * "[javax.net.ssl.TrustManager" parameter type that SslContextAsset auto-configuration accepts.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.test.LisaException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Certificates;

@AssetClass(
    tag = TrustAllTrustManagerAsset.TAG,
    type = "[javax.net.ssl.TrustManager",
    usages = { AssetClassUsage.SELECTABLE, AssetClassUsage.EXPERIMENTAL },
    classI18N = "Trust All Manager",
    descriptionI18N = "Defines a trust manager that trusts all certificates.",
    typeI18N = "Trust Manager", categoryI18N = "SSL"
)
public class TrustAllTrustManagerAsset extends AbstractSpecRuntimeAsset<TrustManager[]> {
    // Used only to record a rejected certificate before its exception is rethrown.
    private static final Log logger = LogFactory.getLog(TrustAllTrustManagerAsset.class);

    public static final String TAG = "TrustAllTrustManager";

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Exposes the two flag parameters to the base class.
        return Arrays.asList(checkExpiry, checkCrl);
    }

    private final SpecPayload<Boolean> checkExpiry;
    private final SpecPayload<Boolean> checkCrl;

    public TrustAllTrustManagerAsset() {
        checkExpiry = SPEC_CHECK_EXPIRY.cloneMetaData();
        checkCrl = SPEC_CHECK_CRL.cloneMetaData();
    }
    @Override
    public Asset<TrustManager[]> deepClone() {
        return copyTo(new TrustAllTrustManagerAsset());
    }

    @Override
    public String getType() {
        return "[javax.net.ssl.TrustManager";
    }

    @Override
    public String generateName(final AssetContext assetContext) {
        return "Trust All";
    }

    @Override
    public TrustManager[] createInstance(final AssetContext assetContext,
                                         @Nullable final ProgressCallback progressCallback) throws LisaException {
        // Both flags resolve against the given context, so separate runs can produce managers with
        // different settings.
        final boolean checkExpiry = this.checkExpiry.getValueInstance(assetContext);
        final boolean checkCrl = this.checkCrl.getValueInstance(assetContext);

        final TrustAllManager trustAllManager = new TrustAllManager(checkExpiry, checkCrl);

        // The array always holds exactly one manager.
        return new TrustManager[] { trustAllManager };
    }

    // Holds no trust anchors, so whether a chain is accepted depends only on the two flags and the
    // certificates themselves.
    private static class TrustAllManager implements X509TrustManager {
        private final boolean checkExpiry;
        private final boolean checkCrl;

        private TrustAllManager(final boolean checkExpiry,
                                final boolean checkCrl) {
            this.checkExpiry = checkExpiry;
            this.checkCrl = checkCrl;
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] x509Certificates,
                                       final String authType) throws CertificateException {
            checkTrusted(x509Certificates);
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] x509Certificates,
                                       final String authType) throws CertificateException {
            checkTrusted(x509Certificates);
        }

        /**
         * Checks certificates in chain order and stops at the first failure. With both flags
         * false, or with an empty array, every chain passes.
         */
        private void checkTrusted(final X509Certificate[] x509Certificates) throws CertificateException {
            for (final X509Certificate c : x509Certificates) {
                try {
                    if (checkExpiry) {
                        // Expired and not-yet-valid certificates throw subclasses of
                        // CertificateException, so the catch below handles them.
                        c.checkValidity();
                    }

                    if (checkCrl) {
                        Certificates.checkCRL(c);
                    }
                } catch (final CertificateException e) {
                    logger.info("Invalid Certificate", e);
                    // Rethrowing after logging keeps the rejection visible to the SSL engine,
                    // which aborts the handshake.
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array rather than null, so callers iterating accepted issuers
            // simply get none.
            return new X509Certificate[0];
        }
    }

    private static final SpecPayload<Boolean> SPEC_CHECK_EXPIRY = new SpecSimplePayload.BooleanSpec(
        "CheckExpiry",
        "Check Expiry",
        "Specifies whether each certificate should be chcked against its expiration date.",
        Spec.CATEGORY_ADVANCED
    );

    // Off unless set, because createInstance reads it as a boolean value.
    private static final SpecPayload<Boolean> SPEC_CHECK_CRL = new SpecSimplePayload.BooleanSpec(
        "CheckCRL",
        "Check CRL",
        "Specifies whether each certificate should be chcked against the Certificate Revocation List.",
        Spec.CATEGORY_ADVANCED
    );
}
