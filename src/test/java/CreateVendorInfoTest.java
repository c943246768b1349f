/*
 * Tests CreateVendorInfo end to end by running doMain through a subclass that records printed
 * lines and turns exit into an exception carrying the status, so every run ends in a status the
 * test can check. Successful runs write a Java source into a temporary folder; generate compiles
 * it against target/classes with the system compiler and loads it as a VendorInfo, so the checks
 * go through the getters of the written class. Failing runs are judged by the exact lines printed
 * and, where it matters, by an empty output folder. Each run removes the provider it registered,
 * so the next run can register it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.VendorInfo;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Implements FlexlmConstants only so the strength names can be used without qualification.
 */
public class CreateVendorInfoTest implements FlexlmConstants {
  /**
   * The paths are relative, so the tests must run from the project root.
   */
  static final String CODE = "src/test/resources/lm_code.h";
  static final String PUBKEY = "src/test/resources/lmpubkey.h";
  static final String SEEDS = "src/test/resources/lmseeds.h";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The program as main runs it, stopped where it exits, with what it prints recorded. */
  static class Run extends CreateVendorInfo {
    List<String> printed = new ArrayList<>();

    /**
     * Throwing here keeps the test JVM alive and leaves doMain at the point where it would have
     * ended the program.
     */
    public void exit(int status) {
      throw new Exit(status);
    }

    public void println(String s) {
      printed.add(s);
    }
  }

  /**
   * Unchecked, so it can leave doMain, which declares no such exception.
   */
  static class Exit extends RuntimeException {
    final int status;

    Exit(int status) {
      this.status = status;
    }
  }

  /**
   * Expects doMain to end through exit with the given status; a run that returns normally fails,
   * even a successful one, because success must also call exit(0).
   */
  Run run(int status, String... args) {
    Run r = new Run();
    try {
      r.doMain(args);
      fail("doMain did not exit");
    } catch (Exit e) {
      // The recorded output is the failure message, so a wrong status shows what the program
      // printed.
      assertEquals(r.printed.toString(), status, e.status);
    } finally {
      // initCerticom refuses a provider that is already added
      if (r.providerName != null) {
        Security.removeProvider(r.providerName);
      }
    }
    return r;
  }

  /** Writes the class, compiles it against the build's classes and loads it. */
  VendorInfo generate(String... args) throws Exception {
    File dir = tmp.newFolder();
    List<String> all = new ArrayList<>(Arrays.asList(args));
    all.addAll(Arrays.asList("-outdir", dir.getPath(), "-classname", "TestVendorInfo",
        "-packagename", "test.pkg"));
    // The output options are appended last, so every generated class lands in its own fresh folder
    // under a fixed name and package.
    run(0, all.toArray(new String[0]));
    String source = new File(dir, "TestVendorInfo.java").getPath();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", "target/classes", "-d", dir.getPath(), source));
    // The test's own loader is the parent, so the loaded class shares the VendorInfo class the
    // cast below needs.
    URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() },
        getClass().getClassLoader());
    // The written class must have a public no-argument constructor for this call to succeed.
    return (VendorInfo) loader.loadClass("test.pkg.TestVendorInfo").getDeclaredConstructor()
        .newInstance();
  }

  File write(String text) throws Exception {
    File f = tmp.newFile();
    Files.writeString(f.toPath(), text);
    return f;
  }

  @Test
  public void writesVendorClassWithPublicKeys() throws Exception {
    VendorInfo v = generate("-code", CODE, "-pubkey", PUBKEY);
    assertEquals("demo", v.getVendorName());
    assertArrayEquals(new byte[] { 0x04, 0x1a, (byte) 0xff },
        v.getPublicKey(LM_STRENGTH_113BIT).getEncoded());
    assertArrayEquals(new byte[] { 0x04, 0x2b, 0x3c, 0x4d, 0x5e },
        v.getPublicKey(LM_STRENGTH_163BIT).getEncoded());
    assertArrayEquals(new byte[] { 0x04, 0x5e, 0x6f, 0x70, (byte) 0x81, (byte) 0x92 },
        v.getPublicKey(LM_STRENGTH_239BIT).getEncoded());
    // With -pubkey, a strength without a key gives null, while without -pubkey the same call
    // throws.
    assertEquals(null, v.getPublicKey(LM_STRENGTH_DEFAULT));
    // The expected seeds follow the assertion's own numbers: the first is 0x1a2b3c4d ^ 0x5e6f7081,
    // and the second XORs that value with 0x87654321 ^ 0x13572468.
    int k = 0x1a2b3c4d ^ 0x5e6f7081;
    assertArrayEquals(new int[] { k, 0x87654321 ^ 0x13572468 ^ k }, v.getEncryptionSeeds());
    assertArrayEquals(new int[] { 0x1a2b3c4d, 0x5e6f7081, 0x92a3b4c5, 0x0d1e2f30 },
        v.getVendorKeys());
    assertArrayEquals(new int[] { 0x2468ace0, 0x13579bdf }, v.getCroKeys());
    // The resource's LM_STRENGTH define is expected to come out as LM_STRENGTH_163BIT.
    assertEquals(LM_STRENGTH_163BIT, v.getDefaultStrength());
  }

  @Test
  public void writesVendorClassWithoutPublicKeys() throws Exception {
    VendorInfo v = generate("-code", CODE, "-include-non-cro-seeds");
    // Without -pubkey each seed is XORed with the same value, 0x41526374, rather than with k.
    assertArrayEquals(new int[] { 0x87654321 ^ 0x41526374, 0x13572468 ^ 0x41526374 },
        v.getEncryptionSeeds());
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> v.getPublicKey(LM_STRENGTH_113BIT));
    assertEquals("No public keys available", e.getMessage());
    // No CRO keys are written when no public key file is given.
    assertEquals(0, v.getCroKeys().length);
  }

  @Test
  public void seedsReplaceCodeItems() throws Exception {
    VendorInfo v = generate("-code", CODE, "-seeds", SEEDS, "-include-non-cro-seeds");
    assertEquals("demo", v.getVendorName());
    // The seeds file's values win over those in lm_code.h, since both files are read and the
    // expected results use only the seeds file's numbers.
    assertArrayEquals(new int[] { 0x11111111 ^ 0x0f0f0f0f, 0x22222222 ^ 0x0f0f0f0f },
        v.getEncryptionSeeds());
  }

  @Test
  public void seedsAloneWithoutStrengthGiveDefaultStrength() throws Exception {
    String code = new String(Files.readAllBytes(new File(CODE).toPath()));
    // Renaming the LM_STRENGTH define removes it while keeping every other item, so -seeds alone
    // still supplies all required items.
    File seeds = write(code.replace("#define LM_STRENGTH ", "#define UNUSED "));
    VendorInfo v = generate("-seeds", seeds.getPath(), "-include-non-cro-seeds");
    assertEquals("demo", v.getVendorName());
    assertEquals(LM_STRENGTH_DEFAULT, v.getDefaultStrength());
  }

  @Test
  public void refusesCommandLineMistakes() {
    Run r = run(1, "-code", CODE, "-bogus");
    String unknown = r.printed.get(0);
    assertTrue(unknown, unknown.startsWith("Unknown command line argument '-bogus'"));
    // The unknown-argument message is followed by the full usage text.
    assertTrue(unknown, unknown.endsWith(r.usage()));
    assertEquals(
        Collections.singletonList("No lm_code.h or lmseeds.h filename specified (use -code or -seeds)"),
        run(1, "-pubkey", PUBKEY).printed);
    assertEquals(
        Collections.singletonList("You must specify at least one of -pubkey or -include-non-cro-seeds"),
        run(1, "-code", CODE).printed);
  }

  @Test
  public void reportsEachMissingItemAndWritesNothing() throws Exception {
    File code = write("#define VENDOR_NAME \"demo\"\n#define VENDOR_KEY1 0x1\n#define TRL_KEY2 0x2\n");
    File dir = tmp.newFolder();
    // The file holds only VENDOR_NAME, VENDOR_KEY1 and TRL_KEY2, so every other required item is
    // missing.
    Run r = run(1, "-code", code.getPath(), "-include-non-cro-seeds", "-outdir", dir.getPath());
    List<String> expected = new ArrayList<>();
    for (String name : new String[] { "VENDOR_KEY2", "VENDOR_KEY3", "VENDOR_KEY4", "VENDOR_KEY5",
        "ENCRYPTION_SEED1", "ENCRYPTION_SEED2", "TRL_KEY1" }) {
      expected.add("Missing lm_code.h/lmseeds.h item " + name);
    }
    // All missing items are reported in this fixed order, not only the first one found.
    assertEquals(expected, r.printed);
    // An empty folder proves nothing is written when input items are missing.
    assertEquals(0, dir.list().length);
  }

  @Test
  public void refusesFaultyPubkeyFile() throws Exception {
    String keys = "static unsigned char lm_pubkey[3][8] = { {0x04, 0x1a, 0xff},\n"
        + "  {0x04, 0x2b, 0x3c}";
    String sizes = "int lm_pubsize[3] = {3, 3, 3};\n";
    // Each case pairs a faulty pubkey file with the one line it must print; in the last, the third
    // key has two bytes where lm_pubsize gives three, and it is reported as key 2.
    String[][] cases = {
        { keys + ",\n  {0x04, 0x5e, 0x6f}};\n", "No lm_pubsize list found" },
        { keys + ",\n  {0x04, 0x5e, 0x6f}};\nint lm_pubsize[3] = {3, 3};\n",
            "Bad length for lm_pubsize, must be 3" },
        { sizes, "No public keys found" },
        { keys + "};\n" + sizes, "Too few public keys found" },
        { keys + ",\n  {0x04, 0x5e}};\n" + sizes, "Too few bytes specified in public key 2" }, };
    for (String[] c : cases) {
      File pubkey = write(c[0]);
      assertEquals(Collections.singletonList(c[1]),
          run(1, "-code", CODE, "-pubkey", pubkey.getPath()).printed);
    }
  }

  @Test
  public void reportsFileErrors() {
    String notFound = run(1, "-code", "none/lm_code.h", "-include-non-cro-seeds").printed.get(0);
    assertTrue(notFound, notFound.startsWith("Input file none/lm_code.h not found"));
    notFound = run(1, "-code", CODE, "-pubkey", "none/lmpubkey.h").printed.get(0);
    assertTrue(notFound, notFound.startsWith("Input file none/lmpubkey.h not found"));
    // The folder does not exist, so opening the output file inside it fails.
    String outDir = new File(tmp.getRoot(), "none").getPath();
    String noOut = run(1, "-code", CODE, "-include-non-cro-seeds", "-outdir", outDir).printed.get(0);
    assertTrue(noOut, noOut.startsWith("Error opening output file " + outDir));
  }
}
