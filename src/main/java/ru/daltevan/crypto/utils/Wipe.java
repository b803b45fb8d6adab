/*
 * Command-line tool that overwrites files with zero bytes, deletes them, and removes directories
 * left empty. main hands paths, and paths read from -l lists, to processPath, which splits them
 * into a directory and an optional literal name filter for processDirectory. processDirectory
 * wipes matching regular files through wipeFile and recurses into non-link subdirectories when -r
 * came earlier. It then deletes the directory itself if it has become empty. Static counters
 * collect erased files, deleted directories and errors, and main prints them once at the end.
 */
package ru.daltevan.crypto.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Pattern;

public class Wipe
{

    private static boolean recursive = false;
    /**
     * fileCount includes deleted links as well as erased files.
     */
    private static int fileCount = 0;
    private static int dirCount = 0;
    private static int errorCount = 0;
    private final String className = getClass().getName();
    private final String simpleName = className.substring(className.lastIndexOf(".") + 1);

    private class NameFilter implements FilenameFilter
    {

        private final Pattern pattern;

        public NameFilter(String regex)
        {
            pattern = Pattern.compile(Pattern.quote(regex));
        }

        public boolean accept(File dir, String name)
        {
            return pattern.matcher(new File(name).getName()).matches();
        }
    }


    private void printUsage()
    {
        System.out.println((new StringBuilder(String.valueOf(simpleName))).append(" 3.1").toString());
        System.out.println("Copyright (C) 2010-2018 Example Crypto");
        System.out.println((new StringBuilder("usage: java -cp <classpath> ")).append(className).append(" [< file>] [[-r] <dir>]] [-l <list>] ...").toString());
    }

    /**
     * Returns silently for a missing path or a non-empty directory. Every other case either counts
     * one success or falls through to ': error' when delete() returns false.
     */
    private void wipeFile(File file)
            throws FileNotFoundException, IOException
    {
        if (!file.exists())
            return;
        if (!file.isDirectory())
        {
            // Links are deleted without overwriting, so the target's contents are left untouched.
            if (!isSymlink(file))
            {

                System.out.print((new StringBuilder("file:")).append(file.getAbsolutePath()).toString());
                makeWritable(file);
                // Overwrite and sync happen before delete. If overwriteFile throws, the caller
                // ends the line and counts the error, and the file stays in place.
                overwriteFile(file);
                if (file.delete())
                {
                    System.out.println(": erased");
                    fileCount++;
                    return;
                }
            } else
            {
                System.out.print((new StringBuilder("link:")).append(file.getAbsolutePath()).toString());
                makeWritable(file);
                if (file.delete())
                {
                    System.out.println(": deleted");
                    fileCount++;
                    return;
                }
            }
        } else
        {
            // A non-empty directory is left alone, with no output and no count.
            if (!isDirectoryEmpty(file))
                return;
            System.out.print((new StringBuilder("directory:")).append(file.getAbsolutePath()).toString());
            makeWritable(file);
            if (file.delete())
            {
                System.out.println(": deleted");
                dirCount++;
                return;
            }
        }
        System.out.println(": error");
        errorCount++;
    }

    /**
     * Each non-blank line that does not start with '#' is handled exactly like a command-line
     * path, using the current -r setting.
     */
    private void processList(String listName)
            throws FileNotFoundException, IOException
    {
        BufferedReader reader = null;
        String line = null;
        reader = new BufferedReader(new FileReader(listName));
        while ((line = reader.readLine()) != null)
            if (line.length() != 0 && !line.startsWith("#"))
                processPath(line);
        reader.close();
    }

    private void processDirectory(String dirName, String filter)
    {
        File dir = new File(dirName);
        String names[];
        if (filter != null)
            names = dir.list(new NameFilter(filter));
        else
            names = dir.list();

        String aName = null;
        File aFile = null;
        // list() is null for a missing or unreadable directory, so such a directory contributes
        // nothing here.
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (dirName.equals("."))
                aName = names[i];
            else
                aName = (new StringBuilder(String.valueOf(dirName))).append(File.separator).append(names[i]).toString();
            aFile = new File(aName);
            // isFile follows links, so a link to a regular file is passed on as well, and wipeFile
            // then removes only the link.
            if (aFile.isFile())
            {
                try
                {
                    wipeFile(aFile);
                }
                catch (IOException ex) {
                    System.out.println();
                    System.err.println(ex);
                    errorCount++;

                }
            }
        }

        // When dirName came from a missing path, the method ends here.
        if (!dir.isDirectory())
            return;
        if (recursive)
        {
            names = dir.list();
            for (int i = 0; names != null && i < names.length; i++)
            {
                if (dirName.equals("."))
                    aName = names[i];
                else
                    aName = (new StringBuilder(String.valueOf(dirName))).append(File.separator).append(names[i]).toString();
                // Links to directories are skipped, so recursion never leaves the tree through a
                // link.
                if ((new File(aName)).isDirectory() && !isSymlink(new File(aName)))
                    processDirectory(aName, filter);
            }

        }
        // Runs after files and subdirectories are handled, so a directory emptied by this call is
        // removed too. This also holds with a name filter: wiping 'logs/a.log' removes 'logs' when
        // a.log was its only entry.
        if (isDirectoryEmpty(dir))
            try
            {
                wipeFile(dir);
            }
            catch (IOException ex) {
                System.out.println();
                System.err.println(ex);
                errorCount++;
            }
    }

    private void processPath(String path)
    {
        File file = new File(path);
        String dirName = null;
        String filter = null;
        if (file.isDirectory())
        {
            // Directories are made absolute, so printed paths and recursion use full names. A
            // non-directory is split into its parent and a literal name filter, with '.' when
            // there is no parent.
            dirName = file.getAbsolutePath();
            filter = null;
        } else
        {
            dirName = file.getParent();
            if (dirName == null)
                dirName = ".";
            filter = file.getName();
        }
        processDirectory(dirName, filter);
    }


    /**
     * An unreadable directory, whose list() is null, counts as not empty and is left alone.
     */
    private static boolean isDirectoryEmpty(File dir)
    {
        String names[] = dir.list();
        return names != null && names.length == 0;
    }

    /**
     * Treats a file as a link when the file system reports it as a symbolic link. A missing file
     * or an IOException also counts as a link, so no overwrite is attempted.
     */
    private static boolean isSymlink(File file)
    {
        try
        {
            if (!file.exists())
                return true;
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).isSymbolicLink();
        } catch (IOException e)
        {
            return true;
        }
    }

    private static void makeWritable(File file)
    {
        if (!file.canWrite())
            try {
                // The result of setWritable is ignored. A file that stays read-only fails later in
                // overwriteFile or delete and is counted there. NoSuchMethodError is caught so a
                // runtime without File.setWritable simply skips this step.
                file.setWritable(true);
            }
            catch (NoSuchMethodError ex) {
            }
    }

    private void overwriteFile(File file)
            throws FileNotFoundException, IOException
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "rw");
            long fileLength = raf.length();
            // A new Java byte array holds only zeros, so the file is overwritten with zero bytes
            // starting at position 0.
            byte buf[] = new byte[1024];
            for (long remaining = fileLength; remaining > 0L;)
            {
                // The length is kept: a 2500-byte file is written as 1024, 1024 and 452 bytes.
                int blen = (int)Math.min(remaining, 1024L);
                raf.write(buf, 0, blen);
                remaining -= blen;
            }
            // Asks the operating system to push the zeros to the device before the caller deletes
            // the file.
            raf.getFD().sync();

        }
        finally
        {
            // raf is null when opening fails, for example on a read-only file, and the exception
            // then propagates to the caller.
            if (raf != null)
                raf.close();
        }
    }

    public static void main(String args[])
            throws FileNotFoundException, IOException
    {
        Wipe rush = new Wipe();
        if (args.length == 0)
        {
            rush.printUsage();
            System.exit(0);
        }
        // -r applies only to paths after it, and -l processes its list at once.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].compareTo("-r") == 0)
                recursive = true;
            else
            if (args[i].compareTo("-l") == 0)
            {
                if (i + 1 < args.length)
                    rush.processList(args[++i]);
            } else
            if (args[i].compareTo("-h") == 0)
            {
                rush.printUsage();
                System.exit(0);
            } else
            {
                rush.processPath(args[i]);
            }
        }

        // The counters print even when only options were given.
        System.out.println((new StringBuilder("files:")).append(fileCount).append(" dirs:").append(dirCount).append(" errors:").append(errorCount).toString());
    }

}
