package ru.daltevan.cms;

import ru.daltevan.sccsp_obfuscated.KeyIdCertSelector;

/**
 * Identifies a signer by subject key identifier or by issuer and serial number, as a selector of
 * the signer's certificate.
 */
public class SignerId extends KeyIdCertSelector
{
}
