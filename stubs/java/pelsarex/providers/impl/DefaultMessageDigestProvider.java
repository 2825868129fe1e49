package pelsarex.providers.impl;

/** Stands in for the XAdES library's default digest engine provider: xades4j's. */
public class DefaultMessageDigestProvider extends xades4j.providers.impl.DefaultMessageDigestProvider {
}
