/*
 * Supplies HttpClient with NTLM authentication: each newInstance call returns a fresh NTLMScheme
 * built on a new NTLMAuthEngine, and the params argument is not read.
 */
package com.calvodex.eum.url.httpclient.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {
	 
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new NTLMAuthEngine());
    }
 
}
