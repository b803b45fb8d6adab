/*
 * Command-line tool that prints GOST digests of files and checks files against saved digest lists.
 * main handles arguments left to right: paths go through processPath and processDirectory to
 * hashFile, -l lists go through processList, and -c lists go through verifyList. Every option
 * lives in a static field, so a flag affects only the arguments after it. verifyList also rewrites
 * algorithmPrefix, which then governs later hashing. hashFile picks GostHashDigest or a 256- or
 * 512-bit Gost3411Engine by the exact value of algorithmPrefix. The printed 'PREFIX (path) = hex'
 * lines are the format that verifyList reads back.
 */
package ru.daltevan.crypto.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import ru.daltevan.sccsp_obfuscated.Gost28147EngineBase;
import ru.daltevan.sccsp_obfuscated.GostHashDigest;
import ru.daltevan.sccsp_obfuscated.Gost3411Engine;
import ru.daltevan.util.Util;

public class Rush {

    /**
     * Name handed to lookupSbox for the GOSTH digest. The -a option switches it for every file
     * hashed after that argument.
     */
    private static String digestSpec = "D-DEFAULT";
    /**
     * Set by -c. Once it is true, plain path arguments are skipped, and the run ends by printing
     * valid and error totals.
     */
    private static boolean listMode = false;
    private static boolean recursive = false;
    /**
     * Incremented only by verifyList, for entries whose digest matches.
     */
    private static int validCount = 0;
    /**
     * Counts read failures, hash failures and malformed or failed list entries. main reports it at
     * the end.
     */
    private static int errorCount = 0;
    private final String className = getClass().getName();
    private final String simpleName = className.substring(className.lastIndexOf(".") + 1);
    /**
     * Selects the algorithm in hashFile and also starts each output line. verifyList overwrites it
     * for each entry, and the value left by the last entry stays in force for later arguments.
     */
    private static String algorithmPrefix = "GOSTH (";

    private class NameFilter implements FilenameFilter {
        private final Pattern pattern;

        public NameFilter(String regex) {
            // quote makes the name a literal, so characters such as '.' or '*' match only
            // themselves and no wildcard expansion happens.
            pattern = Pattern.compile(Pattern.quote(regex));
        }

        public boolean accept(File dir, String name) {
            // The file part of a path argument must match the whole name literally.
            return pattern.matcher(new File(name).getName()).matches();
        }

    }

    private void printUsage() {
        System.out.println(simpleName + " 3.1");
        System.out.println("Copyright (C) 2010-2018 Example Crypto");
        System.out.println("usage: java -cp <classpath> " + className + " [-a|-stribog256|-stribog512] [< file>] [[-r] <dir>]] [-l <list>] ...");
        System.out.println("usage: java -cp <classpath> " + className + " [-a] -c <list> ...");
    }

    private static final char HEX_DIGITS[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'
    };
    /**
     * b is a signed byte, so the high nibble is masked after the shift. For 0xAB (-85): -85 >> 4
     * is -6, and -6 & 15 is 10, giving 'a'; 0xAB & 15 is 11, giving 'b'.
     */
    private static void printHexByte(PrintStream p, byte b) {
        p.print("" + HEX_DIGITS[b >> 4 & 15] + HEX_DIGITS[b & 15]);
    }

    private static void printHex(PrintStream p, byte b[]) {
        for (int i = 0; i < b.length; i++)
            printHexByte(p, b[i]);

    }

    private void processPath(String path)
    {
        File file = new File(path);
        String dirName;
        String filter;
        // A directory is hashed whole. Anything else, even a missing path, is split into a parent
        // and a literal name filter: 'docs/a.txt' becomes ('docs', 'a.txt'), and a bare 'a.txt'
        // gets '.' as its parent.
        if (file.isDirectory())
        {
            dirName = file.getPath();
            filter = null;
        }
        else
        {
            dirName = file.getParent();
            if (dirName == null)
                dirName = ".";
            filter = file.getName();
        }
        processDirectory(dirName, filter);
    }

    private void processDirectory(String dirName, String filter)
    {
        File file = new File(dirName);
        String names[];
        if (filter != null)
            names = file.list(new NameFilter(filter));
        else
            names = file.list();
        String path;
        File entry;
        // list() gives null for a missing or unreadable directory, and the loop treats that as
        // empty. A filter that matches nothing also prints nothing and counts no error.
        for (int i = 0; names != null && i < names.length; i++)
        {
            // Names under '.' are opened without a prefix, but the printed label still shows '.'
            // plus the separator.
            if (dirName.equals("."))
                path = names[i];
            else
                path = dirName + File.separator + names[i];
            entry = new File(path);
            // isFile follows links, so links to regular files are hashed too. Subdirectories wait
            // for the recursive pass below.
            if (entry.isFile())
                try
                {
                    // The label is printed before hashing. When hashFile throws, the catch ends
                    // the half-written line with a newline and reports the exception on stderr.
                    System.out.print(algorithmPrefix + dirName + File.separator + entry.getName() + ")");
                    byte hash[] = hashFile(entry);
                    System.out.print(" = ");
                    printHex(System.out, hash);
                    System.out.println();
                }
                catch (IOException ioexception)
                {
                    System.out.println();
                    System.err.println(ioexception);
                    errorCount++;
                }
        }

        // Recursion lists the directory again without the filter but passes the same filter down.
        // So '-r docs/a.txt' hashes every a.txt in docs and in all its subdirectories.
        if (file.isDirectory() && recursive)
        {
            names = file.list();
            for (int j = 0; names != null && j < names.length; j++)
            {
                if (dirName.equals("."))
                    path = names[j];
                else
                    path = dirName + File.separator + names[j];
                entry = new File(path);
                if (entry.isDirectory())
                    processDirectory(path, filter);
            }

        }
    }

    private byte[] hashFile(File file)
        throws FileNotFoundException, IOException
    {
        InputStream fileinputstream = new FileInputStream(file);
        // Reads in 1024-byte chunks, so memory use does not grow with file size.
        int i = 1024;
        byte buffer[] = new byte[i];
        byte hash[] = null;
        try
        {

            // The algorithm is chosen by exact string equality with the prefix constants. The
            // trailing ' (' is part of each value.
            if (algorithmPrefix.equals("GOSTH (")) {
                GostHashDigest digest = new GostHashDigest();
                // init gets null as its first argument and the table named by digestSpec, so -a
                // changes every GOSTH digest computed after it.
                digest.init(null, Gost28147EngineBase.lookupSbox(digestSpec));
                // read returns -1 at end of file, which ends the loop. Each update passes only the
                // j bytes just read, so a short last chunk never includes stale buffer bytes.
                for (int j = 0; (j = fileinputstream.read(buffer)) > 0;)
                    digest.update(buffer, 0, j);
                hash = digest.digest();
            } else {
                Gost3411Engine digest = null;
                if (algorithmPrefix.equals("GOSTR3411-2012-256 ("))
                {
                    digest = new Gost3411Engine(256);
                    digest.reset();
                    for (int j = 0; (j = fileinputstream.read(buffer)) > 0;)
                        digest.update(buffer, 0, j);

                    hash = digest.digest();
                } else if (algorithmPrefix.equals("GOSTR3411-2012-512 ("))
                {
                    digest = new Gost3411Engine(512);
                    digest.reset();
                    for (int j = 0; (j = fileinputstream.read(buffer)) > 0;)
                        digest.update(buffer, 0, j);

                    hash = digest.digest();
                }
            }
        }
        finally
        {
            // Closing in finally releases the file even when read or update throws. The exception
            // then reaches the caller, which counts it.
            fileinputstream.close();
        }
        // Reached only when reading succeeded, because an exception leaves the method right after
        // the finally block.
        Util.destroy(buffer);
        return hash;
    }

    private void verifyList(String listName)
        throws FileNotFoundException, IOException
    {
        BufferedReader bufferedreader = new BufferedReader(new FileReader(listName));
        String line;
        while ((line = bufferedreader.readLine()) != null)
        {
            // Blank lines and lines starting with '#' are comments and change neither counter.
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            // entry format: PREFIX(file) = hex digest
            String parts[] = line.split("=");
            // A line needs at least one '=' and a last ')' placed after the first '('. A line
            // without any ')' yields -1, so it is rejected and counted as an error.
            if (parts.length < 2 || parts[0].lastIndexOf(")") < parts[0].indexOf("(") + 1)
            {
                System.out.println(line + ": failed!");
                errorCount++;
                continue;
            }
            String fileName = parts[0];
            // For 'GOSTR3411-2012-256 (./a.txt) = 9d15', '(' sits at 19 and the last ')' at 27, so
            // the name is substring(20, 27), which is './a.txt'. That path is then opened relative
            // to the working directory.
            fileName = fileName.substring(fileName.indexOf("(") + 1, parts[0].lastIndexOf(")"));
            // Only the text between the first and second '=' is taken as the expected digest, with
            // surrounding spaces trimmed.
            String expected = parts[1].trim();
            System.out.print(fileName);
            boolean known = true;
            // The entry's own prefix decides the algorithm and is stored in the shared static
            // field. An unknown prefix skips hashing, and the entry counts as failed.
            if (line.startsWith("GOSTH (") && line.contains("="))
                algorithmPrefix = "GOSTH (";
            else if (line.startsWith("GOSTR3411-2012-256 (") && line.contains("="))
                algorithmPrefix = "GOSTR3411-2012-256 (";
            else if (line.startsWith("GOSTR3411-2012-512 (") && line.contains("="))
                algorithmPrefix = "GOSTR3411-2012-512 (";
            else
                known = false;
            boolean valid = false;
            if (known)
            {
                try
                {
                    byte hash[] = hashFile(new File(fileName));
                    // The digest is rendered with the same printHex used for listings, so a list
                    // written by this tool compares equal.
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    PrintStream printstream = new PrintStream(bytearrayoutputstream);
                    printHex(printstream, hash);
                    printstream.close();
                    String actual = bytearrayoutputstream.toString();
                    bytearrayoutputstream.close();
                    // Case is ignored because printHex writes lowercase digits, while a list may
                    // hold uppercase ones.
                    valid = actual.equalsIgnoreCase(expected);
                }
                catch (IOException ioexception)
                {
                    // A missing or unreadable file leaves valid false, so it is reported and
                    // counted as failed below.
                    System.err.println();
                    ioexception.printStackTrace();
                }
            }
            if (valid)
            {
                System.out.println(": ok");
                validCount++;
            }
            else
            {
                System.out.println(": failed!");
                errorCount++;
            }
        }
        bufferedreader.close();
    }

    private void processList(String listName)
        throws FileNotFoundException, IOException
    {
        BufferedReader bufferedreader = new BufferedReader(new FileReader(listName));
        String line;
        while ((line = bufferedreader.readLine()) != null)
            if (line.length() != 0 && !line.startsWith("#"))
                processPath(line);
        bufferedreader.close();
    }

    public static void main(String[] args) throws FileNotFoundException, IOException {
        Rush rush = new Rush();
        // With no arguments, the usage text is printed and the process exits with status 0.
        if (args.length == 0) {
            rush.printUsage();
            System.exit(0);
        }
        // Options take effect in argument order because they set static fields read during later
        // processing. '-r dir' recurses but 'dir -r' does not, and -a, -stribog256 and -stribog512
        // apply only to later paths and lists.
        for (int i = 0; i < args.length; i++) {
            // -c verifies its list immediately and sets listMode, so the plain path arguments
            // after it are ignored. When -c is the last argument, it only sets the mode.
            if (args[i].compareTo("-c") == 0) {
                listMode = true;
                if (i + 1 < args.length)
                    rush.verifyList(args[++i]);
            } else if (args[i].compareTo("-r") == 0)
                recursive = true;
            else if (args[i].compareTo("-a") == 0)
                digestSpec = "D-A";
            else if (args[i].compareTo("-stribog256") == 0)
                algorithmPrefix = "GOSTR3411-2012-256 (";
            else if (args[i].compareTo("-stribog512") == 0)
                algorithmPrefix = "GOSTR3411-2012-512 (";
            else if (args[i].compareTo("-l") == 0) {
                // -l hashes each path listed in the file as if it were given on the command line.
                // It runs even in list mode.
                if (i + 1 < args.length)
                    rush.processList(args[++i]);
            } else if (args[i].compareTo("-h") == 0) {
                rush.printUsage();
                System.exit(0);
            } else if (!listMode)
                rush.processPath(args[i]);
        }

        // In list mode both totals always print. Otherwise only a nonzero error count is reported,
        // on stderr, and the exit status is unchanged.
        if (listMode) {
            System.out.println("valid:" + validCount + " errors:" + errorCount);
        } else {
            if (errorCount == 0)
                return;
            System.err.println(errorCount + " errors occured!");
        }
    }
}
