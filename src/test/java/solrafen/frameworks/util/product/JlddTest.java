/*
 * Runs Jldd's main with standard output captured in a buffer and checks the printed report. With
 * -p=slf4j and a class name, it lists the jar dependencies of that class. With -s, it prints the
 * running Java version.
 */
package solrafen.frameworks.util.product;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JlddTest
{
  private static String run(String... pArgs)
  {
    final PrintStream out = System.out;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream is restored in finally, so a failing main does not leave System.out captured for
    // later tests.
    System.setOut(new PrintStream(bytes, true));
    try {
      Jldd.main(pArgs);
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  @Test
  void listsTheJarsOfTheClassPath()
  {
    final String forClass = run("-p=slf4j", "org.slf4j.Logger");
    assertTrue(forClass.contains("slf4j  "), forClass);
    assertTrue(forClass.contains("Java Library dependencies for interface org.slf4j.Logger"), forClass);
    // The jar is listed by a name that includes its version on the test class path.
    assertTrue(forClass.contains("logback-classic-1.1.11"), forClass);
    assertFalse(forClass.contains("Exception"), forClass);

    final String all = run("-s");
    assertTrue(all.contains("Java " + System.getProperty("java.version")), all);
    assertTrue(all.contains("Java Library dependencies\n"), all);
  }
}
