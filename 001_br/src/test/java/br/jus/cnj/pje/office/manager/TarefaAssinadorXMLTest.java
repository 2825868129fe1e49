/*
 * Round-trips the eSocial XML signer. It builds a self-signed RSA 2048 certificate valid for one
 * day and stores the key and certificate in an in-memory PKCS12 keystore. The first entry is
 * wrapped in a KeyStoreHelper and used to sign a small evtInfoEmpregador document containing
 * non-ASCII text. The result is validated with the JDK XML signature API, which must accept it as
 * produced and reject it once one character of the signed text changes.
 */
package br.jus.cnj.pje.office.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.garvaro.keystore.KeyStoreHelper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TarefaAssinadorXMLTest {

	/**
	 * The same password protects the keystore entry and is handed to KeyStoreHelper to unlock it.
	 */
	private static final char[] SENHA = "senha".toCharArray();

	@Test
	public void assinaturaValidaEhFalhaAposAlteracao() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair par = kpg.generateKeyPair();
		X500Name nome = new X500Name("CN=Teste eSocial");
		// Issuer and subject are the same name, serial 1, valid from now for 86400000 ms, that is
		// 24 hours.
		X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				nome, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), nome, par.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore, which setKeyEntry requires.
		ks.load(null, null);
		ks.setKeyEntry("teste", par.getPrivate(), SENHA, new Certificate[] { certificado });
		// The store holds one entry, so get(0) is the key just added.
		KeyStoreHelper keyStore = KeyStoreHelper.getKeyEntries(ks, SENHA, KeyStoreHelper.Type.PKCS12, null, null).get(0);

		// "Ação" is non-ASCII: the input is given as UTF-8 bytes and the output re-encoded as
		// UTF-8, so any charset mismatch would break the digest.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<eSocial xmlns=\"http://www.esocial.gov.br/schema/evt/evtInfoEmpregador/v02_05_00\">"
				+ "<evtInfoEmpregador Id=\"ID1\"><nmRazao>Ação Ltda</nmRazao></evtInfoEmpregador></eSocial>";
		String xmlAssinado = new TarefaAssinadorXML().assinaXmlEnvioEsocial(keyStore, xml.getBytes("UTF-8"));

		assertTrue(valida(xmlAssinado.getBytes(StandardCharsets.UTF_8), certificado));
		// Changing Ltda to Ltdb alters only signed text content; the reference digest no longer
		// matches and validation must return false.
		assertFalse(valida(xmlAssinado.replace("Ltda", "Ltdb").getBytes(StandardCharsets.UTF_8), certificado));
	}

	/** Valida como os chamadores gravam o texto: em UTF-8. */
	private boolean valida(byte[] xml, X509Certificate certificado) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document documento = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// The signature is expected as the root element's last child; any other node there makes
		// the cast or the two assertions fail.
		Element assinatura = (Element) documento.getDocumentElement().getLastChild();
		assertEquals(XMLSignature.XMLNS, assinatura.getNamespaceURI());
		assertEquals("Signature", assinatura.getLocalName());
		// The key comes straight from the certificate, not from the signature's KeyInfo.
		DOMValidateContext contexto = new DOMValidateContext(certificado.getPublicKey(), assinatura);
		// validate checks the SignedInfo signature and the digest of each reference.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
	}

}
