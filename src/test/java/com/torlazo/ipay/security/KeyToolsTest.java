/*
 * Exercises the command-line key tools by capturing what their main methods print. KeyGen's key
 * pairs must load and sign-verify as one pair, and SignTool's hex signature must verify with the
 * matching public key. KeyStoreTool must store a key with its chain only when its prompt is
 * answered yes. MAC's two versions must match IDEA computed independently with Bouncy Castle. The
 * sample merchant key and chain come from TestKit's stores.
 */
package com.torlazo.ipay.security;

import static com.torlazo.TestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KeyGen, SignTool, KeyStoreTool and MAC. */
class KeyToolsTest {

    /**
     * Thirty-two hex digits make the 128-bit key that IDEA takes.
     */
    static final String IDEA_KEY = "00010002000300040005000600070008";

    @Test
    void keyGenPrintsKeyPairsThatLoad() throws Exception {
        // RSA with a size that is not a number falls back to 1024 bits; DSA takes the size given
        for (String[] run : new String[][] {{"RSA", "big", "1024"}, {"DSA", "2048", "2048"}}) {
            // The output lines used are 0 for the header, 2 and 4 for the private key as hex and
            // as Base64 PKCS#8, and 6 and 8 for the public key as hex and as Base64 X.509.
            String out = capture(null, () -> KeyGen.main(new String[] {run[0], run[1]}));
            List<String> lines = out.lines().toList();
            assertEquals("Generating " + run[0] + " KeyPair " + run[2] + " bit:", lines.get(0));
            KeyFactory kf = KeyFactory.getInstance(run[0]);
            byte[] priDer = Base64.getDecoder().decode(lines.get(4));
            // The hex and Base64 forms must encode the same bytes.
            assertArrayEquals(HexFormat.of().parseHex(lines.get(2)), priDer);
            PrivateKey pri = kf.generatePrivate(new PKCS8EncodedKeySpec(priDer));
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(8))));
            assertArrayEquals(HexFormat.of().parseHex(lines.get(6)), pub.getEncoded());
            Signature s = Signature.getInstance("SHA256with" + run[0]);
            s.initSign(pri);
            s.update(new byte[] {1, 2, 3});
            byte[] sig = s.sign();
            s.initVerify(pub);
            s.update(new byte[] {1, 2, 3});
            // A signature made with the private key that verifies with the public one proves both
            // printed keys come from one key pair.
            assertTrue(s.verify(sig), run[0] + " keys are not one pair");
        }
    }

    @Test
    void toolsPrintUsageOrErrorOnBadInput() throws Exception {
        String usage = "usage: KeyGen DSA|RSA strength (default 1024)";
        // Lowercase "rsa" gets the usage text, as do null arguments.
        assertTrue(capture(null, () -> KeyGen.main(new String[] {"rsa"})).startsWith(usage));
        assertTrue(capture(null, () -> KeyGen.main(null)).startsWith(usage));
        // KeyGen prints an error, rather than throwing, for a size too small for RSA.
        assertTrue(capture(null, () -> KeyGen.main(new String[] {"RSA", "100"})).contains("error generating keys"));

        assertTrue(capture(null, () -> SignTool.main(new String[0])).startsWith("usage:  SignTool -prikf"));
        // A missing key file is reported on standard output rather than thrown.
        assertTrue(capture(null, () -> SignTool.main(new String[] {"-prikf", "no-such.pem", "-datastring", "x"}))
                .startsWith("error occured"));
        assertTrue(capture(null, () -> KeyStoreTool.main(new String[0])).startsWith("usage:"));
    }

    @Test
    void signToolSignatureVerifiesWithThePublicKey(@TempDir Path dir) throws Exception {
        // The PEM file holds the merchant's private key as PKCS#8, in the form -prikf reads.
        Path keyFile = Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", key("merchant.p12").getEncoded()));
        String data = "merchant;100;978;";
        String out = capture(null, () -> SignTool.main(new String[] {"-prikf", keyFile.toString(), "-datastring", data}));
        String hex = out.lines().toList().get(1);
        // The second output line is the signature as quoted upper-case hex.
        assertTrue(hex.matches("'[0-9A-F]+'"), out);
        byte[] sig = HexFormat.of().parseHex(hex.substring(1, hex.length() - 1));

        PublicKey pub = chain("merchant.p12")[0].getPublicKey();
        // The tool's signature is checked with SHA1withRSA, and changing one digit of the data
        // must make the check fail.
        SignTool st = new SignTool("SHA1withRSA", "RSA", "SunRsaSign");
        assertTrue(st.verify(pub.getEncoded(), data.getBytes(StandardCharsets.ISO_8859_1), sig));
        assertFalse(st.verify(pub.getEncoded(), "merchant;101;978;".getBytes(StandardCharsets.ISO_8859_1), sig));

        // the same bytes from a file give the same signature
        Path dataFile = Files.writeString(dir.resolve("data.txt"), data);
        String out2 = capture(null, () -> SignTool.main(new String[] {"-prikf", keyFile.toString(), "-datafile", dataFile.toString()}));
        // RSA PKCS#1 v1.5 signing is deterministic, so equal bytes must give an identical
        // signature.
        assertEquals(hex, out2.lines().toList().get(1));
    }

    @Test
    void keyStoreToolStoresKeyAndChainOnYesAndLeavesTheFileOnNo(@TempDir Path dir) throws Exception {
        PrivateKey key = key("merchant.p12");
        X509Certificate[] chain = chain("merchant.p12");
        Path keyFile = Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", key.getEncoded()));
        Path certFile = Files.writeString(dir.resolve("chain.pem"),
                pem("CERTIFICATE", chain[0].getEncoded()) + pem("CERTIFICATE", chain[1].getEncoded()));
        Path ks = dir.resolve("store.jks");

        // "y" on standard input answers the tool's confirmation, so the store is written.
        String out = capture("y\n", () -> KeyStoreTool.main(new String[] {"-inkeyfile", keyFile.toString(),
                "-incertfile", certFile.toString(), "-inalias", "merchant", "-ksfile", ks.toString(),
                "-kspass", "storepass", "-newks"}));
        assertTrue(out.contains("Cert chain length=2") && out.contains("KeyStore stored to"), out);
        KeyStore stored = load(ks, "JKS", "storepass");
        assertEquals(key, stored.getKey("merchant", "storepass".toCharArray()));
        // The stored chain must keep the order of the PEM file, leaf first.
        assertArrayEquals(chain, stored.getCertificateChain("merchant"));

        // "n" leaves the file as it was; the arguments may also come as one string
        byte[] before = Files.readAllBytes(ks);
        // Here the whole argument list is passed as one element.
        out = capture("n\n", () -> KeyStoreTool.main(new String[] {"-inkeyfile " + keyFile + " -incertfile " + certFile
                + " -inalias other -ksfile " + ks + " -kspass storepass"}));
        assertTrue(out.contains("Added key/cert alias other") && out.contains("KeyStore not stored"), out);
        // Answering no must leave the file byte for byte as it was.
        assertArrayEquals(before, Files.readAllBytes(ks));

        // -chainHack reads one certificate a file: chain.pem, chain.pem.1, ...; here a PKCS12 store with its own key password
        Files.writeString(dir.resolve("one.pem"), pem("CERTIFICATE", chain[0].getEncoded()));
        Files.writeString(dir.resolve("one.pem.1"), pem("CERTIFICATE", chain[1].getEncoded()));
        Path p12 = dir.resolve("store.p12");
        // Upper-case "Y" also confirms, and -keypass gives the key its own password in the PKCS12
        // store.
        capture("Y\n", () -> KeyStoreTool.main(new String[] {"-inkeyfile", keyFile.toString(), "-incertfile",
                dir.resolve("one.pem").toString(), "-inalias", "m", "-ksfile", p12.toString(), "-kspass", "storepass",
                "-kstype", "PKCS12", "-keypass", "storepass", "-newks", "-chainHack"}));
        assertArrayEquals(chain, load(p12, "PKCS12", "storepass").getCertificateChain("m"));
    }

    static KeyStore load(Path file, String type, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(file.toFile())) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    @Test
    void macVersion0IsIdeaOverEachBlockOfSpacePaddedData() throws Exception {
        String block = "\0\0\0\1\0\2\0\3"; // the published IDEA test vector's plain text
        // Version 0 enciphers each 8-byte block on its own, so two equal blocks give the same 16
        // hex digits twice.
        assertEquals("11FBED2B01986DE5" + "11FBED2B01986DE5", MAC.calcMAC(block + block, IDEA_KEY, MAC.V0));
        // The data is space-padded to a multiple of eight bytes, so "ab" and "ab" plus six spaces
        // give one MAC.
        assertEquals(MAC.calcMAC("ab      ", IDEA_KEY), MAC.calcMAC("ab", IDEA_KEY));
        // Nine bytes pad to sixteen with seven spaces.
        assertEquals(MAC.calcMAC("123456789       ", IDEA_KEY, MAC.V0), MAC.calcMAC("123456789", IDEA_KEY, MAC.V0));
        // padding counts bytes: "Jõgi" is five bytes, so three spaces make the block
        assertEquals(MAC.calcMAC("Jõgi   ", IDEA_KEY), MAC.calcMAC("Jõgi", IDEA_KEY));
    }

    @Test
    void macVersion1IsIdeaOverTheMd5OfTheData() throws Exception {
        // Version 1 hashes the UTF-8 data with MD5 and enciphers its 16 bytes as two IDEA blocks,
        // compared as upper-case hex.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("merchant;100;".getBytes(StandardCharsets.UTF_8));
        IDEAEngine idea = new IDEAEngine();
        idea.init(true, new KeyParameter(HexFormat.of().parseHex(IDEA_KEY)));
        byte[] expected = new byte[16];
        idea.processBlock(md5, 0, expected, 0);
        idea.processBlock(md5, 8, expected, 8);
        assertEquals(HexFormat.of().withUpperCase().formatHex(expected), MAC.calcMAC("merchant;100;", IDEA_KEY, MAC.V1));
        // Version 2 is rejected with an exception.
        assertThrows(Exception.class, () -> MAC.calcMAC("x", IDEA_KEY, 2));
    }
}
