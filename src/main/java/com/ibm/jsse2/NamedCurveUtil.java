package com.ibm.jsse2;

import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The named curves of RFC 4492 by their ids; isSupported tells whether the JDK has one.
 */
final class NamedCurveUtil
{
    // the curve names by id, from 1
    private static final String[] NAMES = {
        "sect163k1", "sect163r1", "sect163r2", "sect193r1", "sect193r2", "sect233k1", "sect233r1",
        "sect239k1", "sect283k1", "sect283r1", "sect409k1", "sect409r1", "sect571k1", "sect571r1",
        "secp160k1", "secp160r1", "secp160r2", "secp192k1", "secp192r1", "secp224k1", "secp224r1",
        "secp256k1", "secp256r1", "secp384r1", "secp521r1" };

    private NamedCurveUtil()
    {
    }

    // the id of the named curve with these parameters, or -1
    static int getCurveIndex(ECParameterSpec params)
    {
        for (int id = 1; id <= NAMES.length; id++)
        {
            ECParameterSpec named = CryptoFactory.getECParameterSpec(NAMES[id - 1]);
            if (named != null && named.getCurve().equals(params.getCurve())
                    && named.getGenerator().equals(params.getGenerator())
                    && named.getOrder().equals(params.getOrder()))
            {
                return id;
            }
        }
        return -1;
    }

    // the name of a curve id, or null
    static String getCurveName(int id)
    {
        return id >= 1 && id <= NAMES.length ? NAMES[id - 1] : null;
    }

    static boolean isSupported(int id)
    {
        String name = getCurveName(id);
        return name != null && CryptoFactory.getECParameterSpec(name) != null;
    }

    static ECGenParameterSpec getGenParameterSpec(int id)
    {
        return new ECGenParameterSpec(getCurveName(id));
    }
}
