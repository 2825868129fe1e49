/*
 * Holds signed content as a re-readable stream together with the signatures found on it. The
 * byte-array constructors copy the input and the stream constructor buffers it, so getData can
 * mark, drain and reset the stream and return the full contents more than once. Custom
 * serialization writes those bytes after the default fields and rebuilds the stream when reading.
 */
package br.jus.cnj.certificado;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.util.Arrays;

public class SignedData implements Serializable {

	private static final long serialVersionUID = 3922044070380023425L;
	/**
	 * Transient because a stream cannot be serialized; writeObject and readObject carry its bytes
	 * instead.
	 */
	private transient InputStream is;
	private List<Signature> signatures;

	/**
	 * Leaves both the stream and the list null; getData needs a stream from another constructor or
	 * from deserialization.
	 */
	public SignedData() {
	}

	public SignedData(InputStream is, Collection<Signature> signatures) {
		super();
		this.signatures = new ArrayList<Signature>(signatures);
		this.is = new BufferedInputStream(is);
	}

	public SignedData(byte[] data, Collection<Signature> signatures) {
		this.is = new BufferedInputStream(new ByteArrayInputStream(Arrays.clone(data)));
		this.signatures = new ArrayList<Signature>(signatures);
	}

	public SignedData(byte[] data, Signature... signatures) {
		this.is = new BufferedInputStream(new ByteArrayInputStream(Arrays.clone(data)));
		this.signatures = new ArrayList<Signature>();
		for (Signature s : signatures) {
			this.signatures.add(s);
		}
	}

	public byte[] getData() throws IOException {
		// The mark limit is the largest int so the reset after reading the whole stream stays
		// valid whatever the content length, and the next reader starts again from the beginning.
		is.mark(Integer.MAX_VALUE);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int len;
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		baos.flush();
		byte[] ret = baos.toByteArray();
		baos.close();
		is.reset();
		return ret;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(getData());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		is = new BufferedInputStream(new ByteArrayInputStream((byte[]) in.readObject()));
	}

	public InputStream getInputStream() {
		return is;
	}

	public List<Signature> getSignatures() {
		return signatures;
	}

	public void setSignatures(List<Signature> signatures) {
		this.signatures = signatures;
	}

	public void addSignatures(Signature... signatures) {
		// Creates the list on first use, for instances made by the no-argument constructor.
		if (this.signatures == null) {
			this.signatures = new ArrayList<Signature>();
		}
		this.signatures.addAll(java.util.Arrays.asList(signatures));
	}

}
