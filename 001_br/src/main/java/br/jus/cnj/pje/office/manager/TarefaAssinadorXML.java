package br.jus.cnj.pje.office.manager;

import com.github.garvaro.keystore.KeyStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

/**
 * Classe responsável por assinar um XML (padrão eSocial) com assinatura XML envelopada.
 */
public class TarefaAssinadorXML {

	/**
	 * Assina o documento inteiro (RSA-SHA256, resumo SHA-256, transformações envelopada e C14N) e acrescenta a
	 * assinatura, com o certificado do signatário, como último filho do elemento raiz.
	 * 
	 * @param keyStore chave e certificado do signatário
	 * @param xml documento a ser assinado
	 * @return o XML assinado
	 * @throws Exception
	 */
	public String assinaXmlEnvioEsocial(KeyStoreHelper keyStore, byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document documento = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));

		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		Reference referencia = fabrica.newReference("", fabrica.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fabrica.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		SignedInfo signedInfo = fabrica.newSignedInfo(
				fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fabrica.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(referencia));
		KeyInfoFactory kif = fabrica.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(
				Collections.singletonList(kif.newX509Data(Collections.singletonList(keyStore.getCertificate()))));

		fabrica.newXMLSignature(signedInfo, keyInfo)
				.sign(new DOMSignContext(keyStore.getPrivateKey(), documento.getDocumentElement()));

		// A declaração traz UTF-8, a mesma codificação com que os chamadores gravam o texto
		DOMImplementationLS ls = (DOMImplementationLS) documento.getImplementation();
		LSOutput saida = ls.createLSOutput();
		saida.setEncoding(StandardCharsets.UTF_8.name());
		StringWriter xmlAssinado = new StringWriter();
		saida.setCharacterStream(xmlAssinado);
		ls.createLSSerializer().write(documento, saida);
		return xmlAssinado.toString();
	}

}
