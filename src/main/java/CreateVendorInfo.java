import com.certicom.ecc.jcae.Certicom;
import com.certicom.ecc.system.SystemConfig;
import com.macrovision.flexlm.FlexlmConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CreateVendorInfo implements FlexlmConstants {
  protected String providerName;
  protected String subClassName = "MyVendorInfo";
  protected String outDir = null;
  protected String packageName = null;
  protected boolean includeNonCroSeeds = false;

  protected Map vendorItems;
  protected String lmcodePath = null;
  protected String pubkeyPath = null;
  protected String lmseedsPath = null;
  protected byte publicKeys[][];

  public static void main(String[] args) {
    CreateVendorInfo dummy = new CreateVendorInfo();
    dummy.doMain(args);
  }

  public CreateVendorInfo() {
    vendorItems = new HashMap();
  }

  public void doMain(String[] args) {
    parseArgs(args);
    initCerticom();
    createVendorInfoFile();
    exit(0);
  }

  public String usage() {
    String sep = System.getProperty("line.separator");
    String out = "usage: java " + this.getClass().getName() + " [options]" + sep;
    out += "-classname classname   " + "specify class name for output" + sep;
    out += "-code lm_code.h        " + "specific full path to lm_code.h" + sep;
    out += "-include-non-cro-seeds " + "include SEED1 and SEED2" + sep;
    out += "-outdir directory      " + "specify output directory" + sep;
    out += "-packagename package   " + "specify package name for output" + sep;
    out += "-pubkey lmpubkey.h     " + "specify full path to lmpubkey.h" + sep;
    out += "-seeds lmseeds.h       " + "specific full path to lmseeds.h";
    return out;
  }

  public void parseArgs(String[] args) {
    int i = 0;
    while (i < args.length) {
      String arg = args[i];
      if (arg.equals("-classname")) {
        i++;
        this.subClassName = args[i];
      } else if (arg.equals("-code")) {
        i++;
        this.lmcodePath = args[i];
      } else if (arg.equals("-include-non-cro-seeds")) {
        this.includeNonCroSeeds = true;
      } else if (arg.equals("-outdir")) {
        i++;
        this.outDir = args[i];
      } else if (arg.equals("-packagename")) {
        i++;
        this.packageName = args[i];
      } else if (arg.equals("-pubkey")) {
        i++;
        this.pubkeyPath = args[i];
      } else if (arg.equals("-seeds")) {
        i++;
        this.lmseedsPath = args[i];
      } else {
        fatal("Unknown command line argument '" + arg + "'" + System.getProperty("line.separator")
            + usage());
      }
      i++;
    }
    if (lmcodePath == null && lmseedsPath == null) {
      fatal("No lm_code.h or lmseeds.h filename specified (use -code or -seeds)");
    }
    if (pubkeyPath == null && !includeNonCroSeeds) {
      fatal("You must specify at least one of -pubkey or -include-non-cro-seeds");
    }
  }

  public void initCerticom() {
    Certicom ce = new Certicom();
    if (Security.addProvider(ce) < 0) {
      throw new RuntimeException("Can't init Certicom");
    }
    this.providerName = ce.getName();
    SystemConfig cfg = SystemConfig.getConfig();
    cfg.setConformance(16);
    cfg.setPtCompression(2);
  }

  public void setVendorItem(String name, String value) {
    vendorItems.put(name, value);
  }

  public String getVendorItem(String name) {
    return (String) vendorItems.get(name);
  }

  public String getVendorWord(String name) {
    String strVal = getVendorItem(name);
    if (strVal == null) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(strVal);
    if (!st.hasMoreTokens()) {
      return "";
    }
    return st.nextToken();
  }

  protected void createVendorInfoFile() {
    if (lmcodePath != null) {
      readLmcodeFile(lmcodePath);
    }
    if (lmseedsPath != null) {
      // items read from lmseeds.h replace those of the same name from lm_code.h
      readLmcodeFile(lmseedsPath);
    }
    if (pubkeyPath != null) {
      readLmpubkeyFile();
    }
    // check for missing items
    checkRequiredVendorItems();
    // create the file
    generateVendorInfoSubClass();
  }

  protected void readLmcodeFile(String pathname) {
    LineNumberReader hReader = null;
    try {
      hReader = new LineNumberReader(new FileReader(pathname));
    } catch (FileNotFoundException e) {
      fatal("Input file " + pathname + " not found: " + e.getMessage());
    }
    try {
      readLmcodeFile(hReader);
    } catch (IOException e) {
      fatal("Error reading input file " + pathname + ": " + e.getMessage());
    }
    try {
      hReader.close();
    } catch (IOException e) {
      fatal("Error closing input file " + pathname + ": " + e.getMessage());
    }
  }

  protected void readLmpubkeyFile() {
    LineNumberReader hReader = null;
    try {
      hReader = new LineNumberReader(new FileReader(pubkeyPath));
    } catch (FileNotFoundException e) {
      fatal("Input file " + pubkeyPath + " not found: " + e.getMessage());
    }
    try {
      readLmpubkeyFile(hReader);
    } catch (IOException e) {
      fatal("Error reading input file " + pubkeyPath + ": " + e.getMessage());
    }
    try {
      hReader.close();
    } catch (IOException e) {
      fatal("Error closing input file " + pubkeyPath + ": " + e.getMessage());
    }
  }

  protected void readLmcodeFile(LineNumberReader hReader) throws IOException {
    String line;
    while ((line = readContinuedLine(hReader)) != null) {
      if (!line.startsWith("#")) {
        continue;
      }
      line = line.substring(1).trim();
      if (!line.startsWith("define")) {
        continue;
      }
      line = line.substring("define".length()).trim();
      StringTokenizer st = new StringTokenizer(line);
      if (st.countTokens() < 2) {
        continue;
      }
      String name = st.nextToken();
      String value = st.nextToken();
      setVendorItem(name, value);
    }
  }

  void checkRequiredVendorItems() {
    String[] keys = { "VENDOR_NAME", "VENDOR_KEY1", "VENDOR_KEY2", "VENDOR_KEY3", "VENDOR_KEY4",
        "VENDOR_KEY5", "ENCRYPTION_SEED1", "ENCRYPTION_SEED2", "TRL_KEY1", "TRL_KEY2", };
    int errs = 0;
    for (int i = 0; i < keys.length; i++) {
      String value = getVendorItem(keys[i]);
      if (value == null) {
        println("Missing lm_code.h/lmseeds.h item " + keys[i]);
        errs++;
      }
    }
    if (errs > 0) {
      exit(1);
    }
  }

  protected void readLmpubkeyFile(LineNumberReader hReader) throws IOException {
    String line;
    // read lines until we get vars
    boolean inSz = false;
    int pubi = -1;
    int[] sLens = null;
    int[][] pubBytes = new int[3][];
    while ((line = readContinuedLine(hReader)) != null) {
      line = line.trim();
      int jagOff = line.lastIndexOf("{");
      int jagEnd = line.indexOf("}");
      if (jagOff < 0 || jagEnd < 0) {
        continue;
      }
      String numstr = line.substring(jagOff + 1, jagEnd);
      String vname = extractVariableName(line);
      if (vname != null) {
        if (vname.equals("lm_pubkey")) {
          pubi = 0;
        } else {
          pubi = -1;
        }
        if (vname.equals("lm_pubsize")) {
          inSz = true;
        } else {
          inSz = false;
        }
      }
      if (inSz) {
        sLens = parseHexList(numstr);
      }
      if (pubi >= 0 && pubi <= 2) {
        pubBytes[pubi++] = parseHexList(numstr);
      }
    }
    if (sLens == null) {
      fatal("No lm_pubsize list found");
    }
    if (sLens.length != 3) {
      fatal("Bad length for lm_pubsize, must be 3");
    }
    if (pubBytes[0] == null) {
      fatal("No public keys found");
    }
    if (pubBytes[1] == null || pubBytes[2] == null) {
      fatal("Too few public keys found");
    }
    publicKeys = new byte[3][];
    for (int i = 0; i < 3; i++) {
      int plen = sLens[i];
      if (plen > pubBytes[i].length) {
        fatal("Too few bytes specified in public key " + i);
      }
      publicKeys[i] = new byte[plen];
      for (int j = 0; j < plen; j++) {
        publicKeys[i][j] = (byte) pubBytes[i][j];
      }
    }
  }

  public String extractVariableName(String line) {
    int off = line.indexOf("[");
    if (off <= 0) {
      return null;
    }
    String var = line.substring(0, off);
    while (var.endsWith(" ")) {
      // strip trailing spaces
      var = var.substring(0, var.length() - 1);
    }
    var = var.substring(var.lastIndexOf(" ") + 1);
    return var;
  }

  public int[] parseHexList(String str) {
    StringTokenizer st = new StringTokenizer(str, " \t,");
    Vector v = new Vector();
    while (st.hasMoreTokens()) {
      String nstr = st.nextToken();
      int n = (int) parseHexString(nstr);
      v.addElement(new Integer(n));
    }
    int[] x = new int[v.size()];
    for (int i = 0; i < x.length; i++) {
      x[i] = ((Integer) v.elementAt(i)).intValue();
    }
    return x;
  }

  protected String readContinuedLine(LineNumberReader reader) throws IOException {
    String line, moreline;
    line = readLineStripLineSeparator(reader);
    if (line == null) {
      return null;
    }
    if (!line.endsWith("\\")) {
      return line;
    }
    StringBuffer out = new StringBuffer(line.substring(0, line.length() - 1));
    boolean more = true;
    while (more) {
      moreline = readLineStripLineSeparator(reader);
      if (moreline == null) {
        break;
      }
      // a trailing backslash means the next line continues this one
      more = moreline.endsWith("\\");
      if (more) {
        moreline = moreline.substring(0, moreline.length() - 1);
      }
      out.append(moreline);
    }
    return out.toString();
  }

  /**
   * Reads a line and strips any trailing line separator characters.
   */
  protected String readLineStripLineSeparator(LineNumberReader reader) throws IOException {
    String inline = reader.readLine();
    if (inline == null) {
      return null;
    } else {
      if (inline.endsWith("\r\n")) {
        inline = inline.substring(0, inline.length() - 2);
      } else if (inline.endsWith("\r") || inline.endsWith("\n")) {
        inline = inline.substring(0, inline.length() - 1);
      }
      return inline;
    }
  }

  protected void generateVendorInfoSubClass() {
    PrintWriter out;
    String outpath = subClassName + ".java";
    if (outDir != null) {
      outpath = outDir + File.separator + outpath;
    }
    out = null;
    try {
      out = new PrintWriter(new FileWriter(outpath));
    } catch (IOException e) {
      println("Error opening output file " + outpath + ": " + e.getMessage());
      exit(1);
    }
    out.println("//" + outpath);
    generateHeader(out);
    generateConstructor(out);
    generateGetVendorName(out);
    generateGetPublicKey(out);
    generateGetEncryptionSeeds(out);
    generateGetVendorKeys(out);
    generateGetCroKeys(out);
    generateGetDefaultStrength(out);
    generateFooter(out);
    out.close();
  }

  protected void generateHeader(PrintWriter out) {
    out.println("//This file is auto-generated, do not edit by hand");
    out.println();
    if (packageName != null && !packageName.equals("")) {
      out.println("package " + packageName + ";");
      out.println();
    }
    out.println("import com.macrovision.flexlm.FlexlmConstants;");
    out.println("import com.macrovision.flexlm.FlexlmException;");
    out.println("import com.macrovision.flexlm.VendorInfo;");
    out.println("import com.macrovision.flexlm.misc.FlexlmPublicKey;");
    out.println("import java.security.PublicKey;");
    out.println();
    out.print("public class ");
    out.print(subClassName);
    out.println(" extends VendorInfo implements FlexlmConstants {");
  }

  protected void generateConstructor(PrintWriter out) {
    out.println();
    out.println("\tpublic " + subClassName + "() throws FlexlmException {");
    out.println("\t}");
  }

  protected void generateFooter(PrintWriter out) {
    out.println();
    out.println("}");
    out.println();
    out.println("//end");
  }

  protected void generateGetVendorName(PrintWriter out) {
    out.println();
    out.println("\tpublic String getVendorName() {");
    out.print("\t\treturn \"");
    String vendorName = getVendorWord("VENDOR_NAME");
    if (vendorName.startsWith("\"")) {
      vendorName = vendorName.substring(1);
    }
    if (vendorName.endsWith("\"")) {
      vendorName = vendorName.substring(0, vendorName.length() - 1);
    }
    out.print(vendorName);
    out.println("\";");
    out.println("\t}");
  }

  protected void generateGetPublicKey(PrintWriter out) {
    out.println();
    out.println("\tpublic PublicKey getPublicKey(int strength) {");

    if (publicKeys == null) {
      out.println("\t\tthrow new RuntimeException(\"No public keys available\");");
      out.println("\t}");
      return;
    }

    out.println("\t\tswitch (strength) {");
    out.println("\t\tcase LM_STRENGTH_113BIT:");
    out.print("\t\treturn new FlexlmPublicKey(getVendorName(),\"");
    out.print(getPublicKeyString(2));
    out.println("\");\n");
    out.println("\t\tcase LM_STRENGTH_163BIT:");
    out.print("\t\treturn new FlexlmPublicKey(getVendorName(),\"");
    out.print(getPublicKeyString(3));
    out.println("\");\n");
    out.println("\t\tcase LM_STRENGTH_239BIT:");
    out.print("\t\treturn new FlexlmPublicKey(getVendorName(),\"");
    out.print(getPublicKeyString(4));
    out.println("\");\n");
    out.println("\t\tdefault:");
    out.println("\t\t\treturn null;");
    out.println("\t\t}");
    out.println("\t}");
  }

  protected void generateGetEncryptionSeeds(PrintWriter out) {
    out.println();
    out.println("\tpublic int[] getEncryptionSeeds() {");
    out.print("\t\treturn new int[] {");
    long seed1 = parseHexItem("ENCRYPTION_SEED1");
    long seed2 = parseHexItem("ENCRYPTION_SEED2");
    long key5 = parseHexItem("VENDOR_KEY5");
    if (includeNonCroSeeds) {
      long es1 = seed1 ^ key5;
      long es2 = seed2 ^ key5;
      out.print("0x" + Long.toString(es1, 16));
      out.print(",");
      out.print("0x" + Long.toString(es2, 16));
    } else {
      long v = parseHexItem("VENDOR_KEY1") ^ parseHexItem("VENDOR_KEY2");
      out.print("0x" + Long.toString(v, 16));
      out.print(",");
      out.print("0x" + Long.toString(seed1 ^ seed2 ^ v, 16));
    }
    out.println(" };");
    out.println("\t}");
  }

  protected void generateGetVendorKeys(PrintWriter out) {
    out.println();
    out.println("\tpublic int[] getVendorKeys() {");
    out.print("\t\treturn new int[] {");
    out.print(getVendorWord("VENDOR_KEY1"));
    out.print(",");
    out.print(getVendorWord("VENDOR_KEY2"));
    out.print(",");
    out.print(getVendorWord("VENDOR_KEY3"));
    out.print(",");
    out.print(getVendorWord("VENDOR_KEY4"));
    out.println(" };");
    out.println("\t}");
  }

  protected void generateGetCroKeys(PrintWriter out) {
    out.println();
    out.println("\tpublic int[] getCroKeys() {");
    out.print("\t\treturn new int[] {");
    long key1 = parseHexItem("TRL_KEY1");
    long key2 = parseHexItem("TRL_KEY2");
    if (key1 != 0 && publicKeys != null) {
      out.print("0x" + Long.toString(key1, 16));
      out.print(",");
      out.print("0x" + Long.toString(key2, 16));
    }
    out.println(" };");
    out.println("\t}");
  }

  protected void generateGetDefaultStrength(PrintWriter out) {
    String strength = getVendorWord("LM_STRENGTH");
    if (strength == null) {
      strength = "LM_STRENGTH_DEFAULT";
    }
    out.println();
    out.println("\tpublic int getDefaultStrength() {");
    out.println("\t\treturn " + strength + ";");
    out.println("\t}");
  }

  public String getPublicKeyString(int strength) {
    byte[] bytes = null;
    switch (strength) {
      case 2:
        bytes = publicKeys[0];
        break;
      case 3:
        bytes = publicKeys[1];
        break;
      case 4:
        bytes = publicKeys[2];
        break;
      default:
        fatal("Bad strength " + strength + " in getPublicKeyString");
        break;
    }
    return toHexString(bytes);
  }

  public long parseHexItem(String name) {
    String strVal = getVendorWord(name);
    if (strVal == null || strVal.length() == 0) {
      return 0L;
    }
    return parseHexString(strVal);
  }

  public long parseHexString(String str) {
    if (str == null) {
      return 0;
    }
    if (str.startsWith("0x") || str.startsWith("0X")) {
      str = str.substring(2);
    }
    return Long.parseLong(str, 16);
  }

  public String toHexString(byte[] bytes) {
    StringBuffer sb = new StringBuffer();
    String chars = "0123456789ABCDEF";
    for (int i = 0; i < bytes.length; i++) {
      int h = (bytes[i] >> 4) & 0xf;
      int l = bytes[i] & 0xf;
      sb.append(chars.charAt(h));
      sb.append(chars.charAt(l));
    }
    return sb.toString();
  }

  public void exit(int status) {
    System.exit(status);
  }

  public void println(String s) {
    System.out.println(s);
  }

  public void fatal(String s) {
    println(s);
    exit(1);
  }
}
