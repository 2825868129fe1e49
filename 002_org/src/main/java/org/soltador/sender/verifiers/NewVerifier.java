/*
 * Runs the helper's trust, OCSP and signature checks on the file without the sign-right check,
 * then returns the signers that NewSignProcessor reads from the same file.
 */
package org.soltador.sender.verifiers;

import java.io.File;
import java.util.List;

import org.soltador.sender.PdfSignerInfo;
import org.soltador.sender.utils.NewSignProcessor;

public class NewVerifier extends IVerifier{
    @Override
    public List<PdfSignerInfo> verify(String file) throws Exception {
        new NewVerifierHelper().verify(file, false);
        return new NewSignProcessor().getSignersFromSkf(new File(file));
    }
}
