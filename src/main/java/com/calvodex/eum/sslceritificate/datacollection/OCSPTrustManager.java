package com.calvodex.eum.sslceritificate.datacollection;

import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a peer certificate chain with PKIX against the JVM's default trusted CAs, then asks the
 * OCSP responder of every certificate in the chain that names one for its revocation status.
 * Revocation is soft-fail: a certificate without an OCSP responder, or a responder that cannot be
 * reached or gives no answer, passes. An untrusted or revoked chain throws CertificateException.
 */
public class OCSPTrustManager implements X509TrustManager {

	/**
	 * OID of the Authority Information Access extension, where a certificate names its OCSP
	 * responder.
	 */
	private static final String AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";

	/**
	 * DER encoding of the access method id-ad-ocsp (1.3.6.1.5.5.7.48.1) inside the extension.
	 */
	private static final byte[] OCSP_ACCESS_METHOD = {0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01};

	private final X509TrustManager defaultTrust;

	private final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();

	public OCSPTrustManager() {
		try {
			X509TrustManager trustManager = null;
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					// The last X509TrustManager in the list is kept. If there is none, the loop
					// below throws and the constructor fails with RuntimeException.
					trustManager = (X509TrustManager) tm;
				}
			}
			defaultTrust = trustManager;
			for (X509Certificate ca : defaultTrust.getAcceptedIssuers()) {
				// Every accepted CA becomes an anchor with no name constraints.
				anchors.add(new TrustAnchor(ca, null));
			}
		} catch (Exception e) {
			throw new RuntimeException("Error while creating the OCSP trust manager.", e);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrust.checkClientTrusted(chain, authType);
		// Runs only after the PKIX check passed, so an untrusted chain fails before any OCSP
		// request is sent.
		checkRevocation(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrust.checkServerTrusted(chain, authType);
		checkRevocation(chain);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrust.getAcceptedIssuers();
	}

	/**
	 * Builds the path from each certificate that names an OCSP responder to a trusted CA, with an
	 * OCSP check of that certificate.
	 */
	private void checkRevocation(X509Certificate[] chain) throws CertificateException {
		try {
			// Supplies the whole chain so the builder can find the intermediates between each
			// certificate and an anchor.
			CertStore chainStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain)));
			for (X509Certificate cert : chain) {
				// Self-signed certificates (subject equals issuer) are skipped, since no issuer
				// can answer for them.
				if (!hasOcspResponder(cert) || cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
					continue;
				}
				X509CertSelector target = new X509CertSelector();
				target.setCertificate(cert);
				PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
				params.addCertStore(chainStore);
				// A new builder and checker for each certificate, each configured for this one
				// build.
				CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
				PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) builder.getRevocationChecker();
				// ONLY_END_ENTITY restricts the check to the target certificate; the loop covers
				// the others one at a time. NO_FALLBACK allows no CRL fallback, and SOFT_FAIL lets
				// an unreachable responder pass.
				revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY,
						PKIXRevocationChecker.Option.NO_FALLBACK, PKIXRevocationChecker.Option.SOFT_FAIL));
				params.addCertPathChecker(revocationChecker);
				params.setRevocationEnabled(true);
				builder.build(params);
			}
		} catch (CertPathBuilderException e) {
			// Raised both for a revoked certificate and for one with no path to a trusted anchor.
			throw new CertificateException("Revocation check failed: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new CertificateException(e);
		}
	}

	private static boolean hasOcspResponder(X509Certificate cert) {
		// The raw DER value of the extension, or null when the certificate has none.
		byte[] aia = cert.getExtensionValue(AUTHORITY_INFO_ACCESS);
		if (aia == null) {
			return false;
		}
		// Searches the bytes rather than parsing ASN.1, so a match at any offset counts. For
		// example, a 10-byte pattern in a 40-byte value is tried at offsets 0 to 30.
		for (int i = 0; i + OCSP_ACCESS_METHOD.length <= aia.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(aia, i, i + OCSP_ACCESS_METHOD.length), OCSP_ACCESS_METHOD)) {
				return true;
			}
		}
		return false;
	}
}
