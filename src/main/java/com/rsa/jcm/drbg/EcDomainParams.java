/*
 * Maps a curve name to one of two named-curve points built once at class load, and exposes that
 * point's curve, base point and order. The prime-field curve takes its equation, order and base
 * point coordinates from hex constants. The binary curve gets its field from the set bits of its
 * polynomial, and its base point from the "K163.bin" resource. Every instance for a given name
 * shares the same static point object.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.math.BigInteger;

/**
 * The domain parameters of an EC key: one of the named curves "P-256" (NIST, prime field) and
 * "K-163" (NIST, binary field, its base point loaded from a table resource).
 */
public class EcDomainParams implements AlgorithmParams {
    private static final AbstractPoint P256;
    private static final AbstractPoint K163;

    static {
        EcCurve p = EcCurve.overPrime("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff");
        FieldElement gx = p.element("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296");
        FieldElement gy = p.element("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5");
        P256 = new LazyPoint("P-256", p,
                p.element("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc"),
                p.element("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b"), null, gx, gy,
                number("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551"), 1, gx, gy);
        // Bits 163, 7, 6, 3 and 0 set give a degree-163 polynomial, so the field length is (163 +
        // 7) / 8 = 21 bytes.
        EcCurve k = EcCurve.overBinary(163, 7, 6, 3, 0);
        FieldElement one = k.element(BigInteger.ONE);
        K163 = new LazyPoint.EncodedLazyPoint("K-163", k, one, one, null, null, null,
                number("04000000000000000000020108a2e0cc0d99f8a5ef"), 2,
                k.element("02fe13c0537bbc11acaa07d793de4e6d5e5c94eee8"),
                k.element("0289070fb05d38ff58321f2e800536d538ccdaa3d9"), "K163.bin");
    }

    private final AbstractPoint namedCurve;

    /**
     * @param curveName "P-256" or "K-163"
     */
    public EcDomainParams(String curveName) {
        // A null name throws NullPointerException from the string switch; any other unknown name
        // is rejected with the name appended to the message.
        switch (curveName) {
            case "P-256": namedCurve = P256; break;
            case "K-163": namedCurve = K163; break;
            default: throw new InvalidAlgorithmParameterException(ErrorMessages.invalidParamsMessage + " " + curveName);
        }
    }

    /**
     * toByteArray gives the minimal signed big-endian form, with a leading zero byte whenever the
     * top bit of the value is set.
     */
    private static BigNumber number(String hex) {
        return new BigNumber(new BigInteger(hex, 16).toByteArray());
    }

    public CurveParams getCurve() {
        return namedCurve.curve;
    }

    public CurvePoint getBasePoint() {
        return namedCurve.getInitializedPoint();
    }

    public BigNumber getOrder() {
        return namedCurve.curve.getOrder();
    }
}
