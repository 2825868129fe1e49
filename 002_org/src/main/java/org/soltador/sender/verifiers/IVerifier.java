package org.soltador.sender.verifiers;

import java.security.Security;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import org.soltador.sender.PdfSignerInfo;

public abstract class IVerifier {
    // провайдер регистрируется до первого запроса GOST34311, в том числе когда OldVerifier создан сам по себе
    static {
        initProvider();
    }

    public abstract List<PdfSignerInfo> verify(String file) throws Exception;

    public static synchronized void initProvider() {
        if (Security.getProvider("KALKAN") == null) {
            Security.addProvider(new KalkanProvider());
        }
    }
}
