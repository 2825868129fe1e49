/*
 * Unpacks every non-directory entry of a ZIP stream into memory and returns one
 * ByteArrayInputStream per entry in archive order, dropping the entry names.
 */
package br.jus.cnj.certificado;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtilities {

	public static InputStream[] getFiles(InputStream is) throws IOException {
		ZipInputStream zis = new ZipInputStream(is);
		return getFiles(zis);
	}

	private static InputStream[] getFiles(ZipInputStream zis) throws IOException {
		ZipEntry ze = null;
		List<InputStream> ret = new ArrayList<InputStream>();
		while ((ze = zis.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				continue;
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = -1;
				// ZipInputStream returns -1 at the end of the current entry rather than the
				// archive, so this loop copies exactly one entry before getNextEntry moves on.
				while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0, len);
				}
				InputStream is = new ByteArrayInputStream(baos.toByteArray());
				baos.flush();
				baos.close();
				ret.add(is);
			}
		}
		return ret.toArray(new InputStream[ret.size()]);
	}

}
