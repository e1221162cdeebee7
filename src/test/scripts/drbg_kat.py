#!/usr/bin/env python3
"""SP 800-90A HMAC_DRBG and Hash_DRBG with hashlib/hmac: prints KatVectors.stateVectors' HMAC and
Hash tables and the expected values of DrbgTest. CTR_DRBG: CtrDrbgKat.java beside this file."""
import hashlib, hmac

DIG = {128: 'sha1', 192: 'sha224', 256: 'sha256'}
SEEDLEN = 440


def ent(b, n):  # BaseDrbg.getEntropy with the fixed test entropy: first byte b, then zeros
    return bytes([b & 255]) + bytes(n - 1)


class Hmac:
    def __init__(s, strength, alg):
        s.h, s.st = alg, strength
        n = hashlib.new(alg).digest_size
        s.K, s.V, s.C, s.ctr = bytes(n), b'\1' * n, None, 0

    def mac(s, d):
        return hmac.new(s.K, d, s.h).digest()

    def update(s, p):
        for c in ([b'\0', b'\1'] if p else [b'\0']):
            s.K = s.mac(s.V + c + p)
            s.V = s.mac(s.V)

    def instantiate(s, e, nonce, pers):
        s.update(e + nonce + pers)
        s.ctr = 1

    def reseed(s, e, ai):
        s.update(e + ai)
        s.ctr = 1

    def generate(s, n, ai=b'', pr=False):
        if pr:
            s.reseed(ent(s.st, s.st // 8), ai)
            ai = b''
        if ai:
            s.update(ai)
        out = b''
        while len(out) < n:
            s.V = s.mac(s.V)
            out += s.V
        s.update(ai)
        s.ctr += 1
        return out[:n]


def i2b(x):
    return (x % (1 << SEEDLEN)).to_bytes(SEEDLEN // 8, 'big')


class Hash:
    def __init__(s, strength, alg):
        s.h, s.st, s.K, s.ctr = alg, strength, None, 0

    def H(s, d):
        return hashlib.new(s.h, d).digest()

    def df(s, d):
        out, i = b'', 1
        while len(out) * 8 < SEEDLEN:
            out += s.H(bytes([i]) + SEEDLEN.to_bytes(4, 'big') + d)
            i += 1
        return out[:SEEDLEN // 8]

    def set_v(s, v):
        s.V, s.C = v, s.df(b'\0' + v)

    def instantiate(s, e, nonce, pers):
        s.set_v(s.df(e + nonce + pers))
        s.ctr = 1

    def reseed(s, e, ai):
        s.set_v(s.df(b'\1' + s.V + e + ai))
        s.ctr = 1

    def generate(s, n, ai=b'', pr=False):
        iv = lambda b: int.from_bytes(b, 'big')
        if pr:
            s.reseed(ent(s.st, s.st // 8), ai)
            ai = b''
        if ai:
            s.V = i2b(iv(s.V) + iv(s.H(b'\2' + s.V + ai)))
        out, d = b'', iv(s.V)
        while len(out) < n:
            out += s.H(i2b(d))
            d += 1
        s.V = i2b(iv(s.V) + iv(s.H(b'\3' + s.V)) + iv(s.C) + s.ctr)
        s.ctr += 1
        return out[:n]


def test_state(cls, st):  # SelfTest.createTestState
    d = cls(st, DIG[st])
    if cls is Hash:
        d.set_v(d.df(bytes(SEEDLEN // 8)))
    return d


def jarr(b):
    return 'null' if b is None else 'new byte[] {' + ', '.join(str(x - 256 if x > 127 else x) for x in b) + '}'


class Pool:
    """PoolRandom as FIPS 186-2's generator: x = SHA-1(XKEY + XSEED, zero-padded to 64 bytes),
    XKEY = XKEY + x + 1, two x per 40-byte output set. The source yields 0, 1, 2, ...; the
    EntropyBuffer serves its second 20-byte block first."""
    M = 1 << 160

    def __init__(s):
        s.x = int.from_bytes(bytes(range(20, 40)), 'big')

    def set(s, xseed=0):
        out = b''
        for _ in range(2):
            h = hashlib.sha1(((s.x + xseed) % s.M).to_bytes(20, 'big') + bytes(44)).digest()
            s.x = (s.x + int.from_bytes(h, 'big') + 1) % s.M
            out += h
        return out


# One state per strength: plain, with additional input, with prediction resistance.
STATES = [(128, b'', 0), (192, bytes(range(16)), 0), (256, b'', 1)]
AI = b'additional input'

if __name__ == '__main__':
    for cls in (Hmac, Hash):
        print('//', cls.__name__)
        for st, ai, pr in STATES:
            d = test_state(cls, st)
            out = d.generate(hashlib.new(DIG[st]).digest_size, ai, pr)
            print('new DrbgState(%d, %d, %s,\n    %s,\n    %s,\n    %s,\n    %s, %d),' % (
                st, pr, jarr(ai), jarr(d.K), jarr(d.V), jarr(d.C), jarr(out), d.ctr))
    # DrbgTest: strength 128, fixed entropy, two generate calls of 40 bytes, the second printed.
    for cls in (Hmac, Hash):
        for ai, pr in ((b'', False), (AI, False), (b'', True)):
            d = cls(128, 'sha1')
            d.instantiate(ent(128, 16), ent(8, 8), b'')
            d.generate(40, ai, pr)
            print(cls.__name__, ai != b'', pr, d.generate(40, ai, pr).hex())
    # DrbgTest: the strength raised before first use, a two-byte personalization string.
    for cls, st in ((Hmac, 256), (Hash, 192)):
        d = cls(st, DIG[st])
        d.instantiate(ent(st, st // 8), ent(st // 16, st // 16), bytes(2))
        d.generate(40)
        print(cls.__name__, st, d.generate(40).hex())
    # PoolRandom: 50 bytes, setSeed(b'seed'), 20 bytes; in FIPS mode the first set is held back.
    p = Pool()
    s1, s2 = p.set(), p.set()
    print('Pool', (s1 + s2)[:50].hex(), p.set(int.from_bytes(b'seed', 'big'))[:20].hex(), 'fips', s2.hex())
    # The instantiate vectors of DrbgTestVectors, as a check of this script
    d = Hash(128, 'sha1'); d.instantiate(ent(128, 16), ent(8, 8), b'')
    print('check Hash 128 V', jarr(d.V[:8]))
    d = Hmac(256, 'sha256'); d.instantiate(ent(256, 32), ent(16, 16), bytes(2))
    print('check Hmac 256 K', jarr(d.K[:8]))
