/*
 * Computes the ECDH shared secret. init stores the private key; doPhase multiplies the peer's
 * point by d through a blinding engine and keeps the x coordinate as a fixed-length big-endian
 * secret. getSecret returns a copy of that secret. init must come before doPhase, since doPhase
 * reads the stored key's parameters and scalar.
 */
package com.rsa.jcm.drbg;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.PublicKey;

/**
 * Elliptic curve Diffie-Hellman: the shared secret is the x coordinate of d * Q, as long as the
 * field.
 */
public class EcdhKeyAgreement extends BaseCipher implements KeyAgreement {
    private EcPrivateKeyImpl privateKey;
    private byte[] secret;
    private EcBlindingEngine blinding;

    public EcdhKeyAgreement(EngineParams engineParams) {
        super(engineParams);
        blinding = new EcBlindingEngine(engineParams);
    }

    @Override
    public void init(Key key) throws InvalidKeyException {
        if (!(key instanceof EcPrivateKeyImpl)) {
            throw new InvalidKeyException(ErrorMessages.expectedEcPrivateKeyMessage);
        }
        privateKey = (EcPrivateKeyImpl) key;
    }

    @Override
    public void doPhase(PublicKey peerKey, boolean lastPhase) throws InvalidKeyException {
        if (!(peerKey instanceof EcPublicKeyImpl)) {
            throw new InvalidKeyException(ErrorMessages.expectedEcPublicKeyMessage);
        }
        // lastPhase is not read: each call computes a complete secret from the one stored private
        // key and the given peer point.
        CurvePoint shared = blinding.multiply(((EcDomainParams) privateKey.getParams()).getOrder(),
                (CurvePoint) ((EcPublicKeyImpl) peerKey).getPublicPoint(), privateKey.getD());
        try {
            // An infinite product has no x coordinate, so it is rejected; the finally block clears
            // the product point on both the success and the error path.
            if (shared.isInfinite()) {
                throw new InvalidKeyException(ErrorMessages.invalidKeyMessage);
            }
            // Any previous secret is wiped before it is replaced, so repeated doPhase calls leave
            // no stale copy.
            SensitiveDataClearer.clearBytes(secret);
            EcCurve curve = (EcCurve) shared.getCurve();
            // Padding to the field length keeps the size fixed, for example 21 bytes on K-163,
            // even when x has leading zero bytes.
            secret = shared.getX().toBigNumber().toFixedBytes(curve.getFieldLength());
        } finally {
            SensitiveDataClearer.clear(shared);
        }
    }

    @Override
    public byte[] getSecret() {
        return CloneUtil.cloneBytes(secret);
    }

    @Override
    public String getAlg() {
        return "ECDH";
    }

    @Override
    public void clearSensitiveData() {
        SensitiveDataClearer.clearBytes(secret);
        secret = null;
        privateKey = null;
        blinding.clearSensitiveData();
    }

    @Override
    public Object clone() {
        EcdhKeyAgreement copy = (EcdhKeyAgreement) super.clone();
        // The copy gets its own secret and blinding engine but shares the same private key object.
        copy.secret = CloneUtil.cloneBytes(secret);
        copy.blinding = (EcBlindingEngine) CloneUtil.cloneObject(blinding);
        return copy;
    }
}
