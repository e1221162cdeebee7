# k*G on NIST K-163 (y^2 + xy = x^3 + x^2 + 1 over GF(2^163)), affine formulas of
# SEC 1 section 2.2.2 written out independently; prints x||y in hex for the EcTest k values.
F = (1 << 163) | 0xC9
def mul(a, b):
    r = 0
    while b:
        if b & 1: r ^= a
        b >>= 1; a <<= 1
        if a >> 163: a ^= F
    return r
def inv(a):
    r, e = 1, (1 << 163) - 2
    while e:
        if e & 1: r = mul(r, a)
        a, e = mul(a, a), e >> 1
    return r
def add(P, Q):
    if P is None: return Q
    if Q is None: return P
    (x1, y1), (x2, y2) = P, Q
    if x1 == x2:
        if y1 != y2 or x1 == 0: return None
        l = x1 ^ mul(y1, inv(x1)); x3 = mul(l, l) ^ l ^ 1
        return x3, mul(x1, x1) ^ mul(l, x3) ^ x3
    l = mul(y1 ^ y2, inv(x1 ^ x2)); x3 = mul(l, l) ^ l ^ x1 ^ x2 ^ 1
    return x3, mul(l, x1 ^ x3) ^ x3 ^ y1
G = (0x02FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE8, 0x0289070FB05D38FF58321F2E800536D538CCDAA3D9)
for k in (2, 3, 0xA5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5):
    R = None
    for bit in bin(k)[2:]:
        R = add(R, R)
        if bit == '1': R = add(R, G)
    print(hex(k), '%042x%042x' % R)
