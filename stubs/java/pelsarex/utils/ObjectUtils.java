package pelsarex.utils;

/** Stands in for the XAdES library's object helpers (allNull): xades4j's. */
public class ObjectUtils extends xades4j.utils.ObjectUtils {
}
