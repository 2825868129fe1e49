/*
 * Formats signer details for display as numbered blocks, one per signer, each with name,
 * organization, location, identifiers, certificate validity period and signing time.
 */
package skf.xades;

import java.util.List;

import org.soltador.sender.PdfSignerInfo;

public class MyXadesSigner {

    public String getFormattedSignerInfo(List<PdfSignerInfo> signerInfos) {
        StringBuilder res = new StringBuilder();
        // Walks the list backwards, so the last entry is numbered 1; with three signers, index 2
        // becomes signature 1 and index 0 signature 3.
        for (int i = signerInfos.size() - 1; i >= 0; i--) {
            PdfSignerInfo signerInfo = signerInfos.get(i);
            res.append("Подпись №" + (signerInfos.size() - i) + ":\n");
            res.append("Ф.И.О..........: " + signerInfo.getSignerFIO() + "\n");
            res.append("Организация....: " + signerInfo.getSignerOrganization() + "\n");
            res.append("Местность......: " + signerInfo.getLocation() + "\n");
            res.append("БИН............: " + signerInfo.getBin() + "\n");
            res.append("ИИН............: " + signerInfo.getIin() + "\n");
            res.append("Дествие серт...: с " + signerInfo.getStart() + " по " + signerInfo.getEnd() + "\n");
            res.append("Подписано......: " + signerInfo.getSignDateStr());
            res.append("\n\n");
        }
        return res.toString();
    }


}
