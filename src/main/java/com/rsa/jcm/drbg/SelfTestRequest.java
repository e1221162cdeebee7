package com.rsa.jcm.drbg;

import com.rsa.crypto.MessageDigest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The integrity test of a self-test run. It takes the SHA-256 digest of the module's code: the
 * jar that holds this class, or, for a class folder, every file under it in the order of their
 * relative paths ('/'-separated, compared as strings), one after the other. It passes when the
 * integrity file holds that digest in hex.
 */
public class SelfTestRequest implements SelfTest {

    private final File integrityFile;
    private boolean passed;

    /**
     * @param integrityFile the file holding the expected digest in hex
     */
    public SelfTestRequest(File integrityFile) {
        this.integrityFile = integrityFile;
    }

    @Override
    public SelfTest call() {
        passed = false;
        try {
            final String expected = new String(Files.readAllBytes(integrityFile.toPath()),
                StandardCharsets.US_ASCII).trim();
            passed = expected.equalsIgnoreCase(ByteConverter.toHex(digestModule()));
        } catch (IOException | URISyntaxException e) {
            passed = false;
        }
        return this;
    }

    private static byte[] digestModule() throws IOException, URISyntaxException {
        final Path code = Paths.get(
            SelfTestRequest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<Path> files = new ArrayList<>(Collections.singletonList(code));
        if (Files.isDirectory(code)) {
            try (Stream<Path> walk = Files.walk(code)) {
                files.clear();
                files.addAll(walk.filter(Files::isRegularFile).collect(Collectors.toList()));
            }
            files.sort((a, b) -> relative(code, a).compareTo(relative(code, b)));
        }
        final MessageDigest sha256 = AlgorithmFactory.newMessageDigest("SHA256");
        for (final Path file : files) {
            final byte[] data = Files.readAllBytes(file);
            sha256.update(data, 0, data.length);
        }
        final byte[] out = new byte[sha256.getDigestSize()];
        sha256.digest(out, 0);
        return out;
    }

    private static String relative(Path root, Path file) {
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    @Override
    public String getName() {
        return "Integrity";
    }

    @Override
    public boolean hasPassed() {
        return passed;
    }
}
