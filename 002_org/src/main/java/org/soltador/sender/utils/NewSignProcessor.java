/*
 * Returns the signer details of a file by delegating to a new CommonUtils, without verifying the
 * signatures.
 */
package org.soltador.sender.utils;

import java.io.File;
import java.util.List;

import org.soltador.sender.PdfSignerInfo;

public class NewSignProcessor {
    public List<PdfSignerInfo> getSignersFromSkf(File file) throws Exception {
        return new CommonUtils().getSignerInfoList(file);
    }
}
