/*
 * Hostname verifier that hands each check to the default HttpsURLConnection verifier captured
 * once, when this class is initialized.
 */
package com.brinofen.fil.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Http验证hostname，交由平台默认的hostname校验
 * 
 */
public class TrustAnyHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return PLATFORM_VERIFIER.verify(hostname, session);
	}

}
