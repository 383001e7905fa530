// Stand-in for the application server engine's shell: holds the commands services register and
// runs a command line typed at the server console.
package com.sap.engine.boot;

import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Shell implements ShellInterface {

  private final Map<Integer, Command[]> registered = new LinkedHashMap<>();

  private int nextId = 1;

  public synchronized int registerCommands(Command[] commands) {
    registered.put(nextId, commands.clone());
    return nextId++;
  }

  public synchronized void unregisterCommands(int id) {
    registered.remove(id);
  }

  synchronized List<Command> commands() {
    List<Command> result = new ArrayList<>();
    for (Command[] commands : registered.values()) {
      for (Command command : commands) {
        result.add(command);
      }
    }
    return result;
  }

  /**
   * Runs one command line: the command name, then its parameters separated by blanks ("quoted"
   * parameters may hold blanks). "help" lists the commands, "help NAME" shows one command's help.
   * Returns false when no command has that name.
   */
  boolean execute(String line, OutputStream output) {
    List<String> words = split(line);
    if (words.isEmpty()) {
      return true;
    }
    String name = words.get(0);
    PrintStream out = new PrintStream(output, true);
    if (name.equalsIgnoreCase("help") || name.equalsIgnoreCase("man")) {
      for (Command command : commands()) {
        if (words.size() == 1) {
          out.println(command.getGroup() + "\t" + command.getName());
        } else if (command.getName().equalsIgnoreCase(words.get(1))) {
          out.println(command.getHelpMessage());
        }
      }
      return true;
    }
    for (Command command : commands()) {
      if (command.getName().equalsIgnoreCase(name)) {
        command.exec(new ByteArrayInputStream(new byte[0]), output, words.subList(1, words.size()).toArray(new String[0]));
        out.flush();
        return true;
      }
    }
    out.println("unknown command " + name + " (help lists the commands)");
    return false;
  }

  private static List<String> split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : line.trim().toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (word == null) {
          word = new StringBuilder();
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (word != null) {
          words.add(word.toString());
          word = null;
        }
      } else {
        if (word == null) {
          word = new StringBuilder();
        }
        word.append(c);
      }
    }
    if (word != null) {
      words.add(word.toString());
    }
    return words;
  }
}
