package org.soltador.sender.utils;

import java.io.File;

public class SkfConstants {
    // папка программы в домашнем каталоге пользователя, с разделителем в конце
    public static final String ROOT_PATH = System.getProperty("user.home") + File.separator + "SKF" + File.separator;
    public static final char[] CACERT_PASSWORD = "changeit".toCharArray();
    // сертификаты УЦ, скачиваемые с http://root.gov.kz/root_cer/
    public static final String[] CA_CERTIFICATE_NAMES = {"root_ca.crt", "issuing_ca.crt"};
}
