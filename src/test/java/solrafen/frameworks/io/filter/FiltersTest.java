/*
 * Checks the remote file filters against files and directories built under one s3 base. The glob
 * filter matches base names only, the exclude filter rejects whole excluded folders, and the
 * source-base filter accepts the base's ancestors and everything below it. A compound filter joins
 * two filters, with AND unless the OR operator is given.
 */
package solrafen.frameworks.io.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.io.RemoteFile;

import java.net.URI;

import org.junit.jupiter.api.Test;

class FiltersTest
{
  private static final URI BASE = URI.create("s3://h");

  /**
   * Builds a regular file at pPath under BASE with octal mode 0644.
   */
  private static RemoteFile file(String pPath) {
    return RemoteFile.asRegularFile(BASE, pPath, 0644, 0, 1);
  }

  private static RemoteFile dir(String pPath) {
    return RemoteFile.asDirectory(BASE, pPath, 0755, 0);
  }

  @Test
  void globIncludesOnBaseNameOnly() {
    // Several globs may be given, and a name matching any one of them passes; '?' stands for
    // exactly one character, so data10.bin fails.
    final GlobFileFilter filter = new GlobFileFilter("*.txt", "data?.bin");
    assertTrue(filter.accept(file("/a/notes.txt")));
    assertTrue(filter.accept(file("/data1.bin")));
    assertFalse(filter.accept(file("/data10.bin")));
    // Only the last path segment is matched, so the folder named a.txt does not let b.csv through.
    assertFalse(filter.accept(file("/a.txt/b.csv")));
    // regex characters are literal
    assertFalse(new GlobFileFilter("a.c").accept(file("/abc")));
    assertTrue(new GlobFileFilter("a+(c)").accept(file("/a+(c)")));
    // The leading true makes matching ignore case; without it *.TXT misses x.txt.
    assertTrue(new GlobFileFilter(true, "*.TXT").accept(file("/x.txt")));
    assertFalse(new GlobFileFilter("*.TXT").accept(file("/x.txt")));
    // no globs: everything passes
    assertTrue(new GlobFileFilter().accept(file("/anything")));
  }

  @Test
  void excludeCarriesDownExcludedFolders() {
    // tmp matches a directory's base name, and once a folder is excluded everything below it is
    // rejected too, at any depth, even names that no exclude glob matches.
    final ExcludeFilter filter = new ExcludeFilter("tmp", "*.log");
    assertFalse(filter.accept(file("/a/x.log")));
    assertTrue(filter.accept(file("/a/x.txt")));
    assertFalse(filter.accept(dir("/a/tmp")));
    assertFalse(filter.accept(dir("/a/tmp/sub")));
    assertFalse(filter.accept(file("/a/tmp/sub/keep.txt")));
    assertTrue(filter.accept(dir("/a/other")));
  }

  @Test
  void sourceBaseAcceptsAncestorsAndEverythingBelow() {
    final SourceBaseFilter filter = new SourceBaseFilter("/data/in");
    assertTrue(filter.accept(dir("/data")));
    assertTrue(filter.accept(dir("/data/in")));
    assertTrue(filter.accept(file("/data/in/deep/x.bin")));
    // '*' crosses '/', and the base is a prefix
    assertTrue(filter.accept(file("/data/inbox")));
    // /dat is a string prefix of /data/in but not a whole path segment of it, so it is not taken
    // for an ancestor.
    assertFalse(filter.accept(dir("/dat")));
    assertFalse(filter.accept(file("/other/x")));
  }

  @Test
  void compoundCombinesFilters() {
    // With no operator, both filters must accept: secret.txt passes the glob but the exclusion
    // drops it, and b.bin fails the glob, so only a.txt is left.
    final RemoteFileFilter both = new CompoundRFFilter(new GlobFileFilter("*.txt"), new ExcludeFilter("secret*"));
    final RemoteFile[] files = { file("/a.txt"), file("/secret.txt"), file("/b.bin") };
    assertArrayEquals(new RemoteFile[] { files[0] }, both.filter(files));
    final RemoteFileFilter either = new CompoundRFFilter(new GlobFileFilter("*.txt"), new GlobFileFilter("*.bin"),
        CompoundRFFilter.Operator.OR);
    assertTrue(either.accept(file("/b.bin")));
    assertFalse(either.accept(file("/c.csv")));
  }
}
