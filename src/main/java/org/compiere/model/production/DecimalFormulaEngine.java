/*
 * Parses formula text with a recursive-descent Parser into a tree of Number, Reference, Negation,
 * Operation and Sum nodes, then walks that tree. references only collects names from the tree.
 * validateScoped and evaluateScoped build a Scope from the term maps and run its check pass, which
 * rejects row terms outside SUM, nested SUM and cyclic terms, before any value is computed. During
 * evaluation the Scope caches scalar term results once per call, and each RowValues copy caches
 * the row term results for its own row.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decimal expressions of formula attributes: numbers, dotted references such as attribute.12,
 * parent.qty or component.qty, + - * / with parentheses, and SUM(expression) over the component rows.
 * Scalar terms are computed once; row terms once per row, and only inside SUM. The caller rounds the
 * result. Every fault is an IllegalArgumentException.
 */
public final class DecimalFormulaEngine {

  private DecimalFormulaEngine() {}

  /** The references an expression reads, in order of appearance; SUM is not one. */
  public static Set<String> references(String expression) {
    Set<String> result = new LinkedHashSet<>();
    // collect visits a node before its children and left before right, and the LinkedHashSet keeps
    // only the first sighting, so "a + b * a" gives [a, b].
    collect(parse(expression), result);
    return result;
  }

  /**
   * Checks the syntax of the expression and of every term, that row terms are read only inside SUM,
   * that SUM is not nested or used in a row term, and that terms do not depend on themselves.
   */
  public static void validateScoped(
      String expression, Map<String, String> scalarTerms, Map<String, String> rowTerms) {
    // Empty values and rows are enough here because check reads only the parsed terms and computes
    // nothing.
    Scope scope = new Scope(scalarTerms, rowTerms, Map.of(), List.of());
    scope.check(parse(expression), false, new HashSet<>());
  }

  public static BigDecimal evaluateScoped(
      String expression,
      Map<String, String> scalarTerms,
      Map<String, String> rowTerms,
      Map<String, BigDecimal> scalars,
      List<Map<String, BigDecimal>> rows) {
    Scope scope = new Scope(scalarTerms, rowTerms, scalars, rows);
    Node node = parse(expression);
    // Checking first makes a cyclic term fail with a message instead of recursing without end
    // inside value.
    scope.check(node, false, new HashSet<>());
    return scope.value(node, null);
  }

  private static void collect(Node node, Set<String> result) {
    if (node instanceof Reference reference) result.add(reference.name);
    for (Node child : node.children()) collect(child, result);
  }

  private static Node parse(String text) {
    if (text == null || text.isBlank()) throw new IllegalArgumentException("Expresión vacía.");
    Parser parser = new Parser(text);
    Node node = parser.sum();
    parser.skipSpaces();
    // Anything left after a full expression is an error; for "1 2" the parser stops after 1 and
    // reports position 3.
    if (parser.position < text.length()) throw parser.error();
    return node;
  }

  /**
   * The default empty children list marks the leaf nodes, Number and Reference.
   */
  private abstract static class Node {
    List<Node> children() {
      return List.of();
    }
  }

  private static final class Number extends Node {
    private final BigDecimal value;

    Number(BigDecimal value) {
      this.value = value;
    }
  }

  private static final class Reference extends Node {
    private final String name;

    Reference(String name) {
      this.name = name;
    }
  }

  private static final class Negation extends Node {
    private final Node operand;

    Negation(Node operand) {
      this.operand = operand;
    }

    @Override
    List<Node> children() {
      return List.of(operand);
    }
  }

  private static final class Operation extends Node {
    private final char operator;
    private final Node left;
    private final Node right;

    Operation(char operator, Node left, Node right) {
      this.operator = operator;
      this.left = left;
      this.right = right;
    }

    @Override
    List<Node> children() {
      return List.of(left, right);
    }
  }

  private static final class Sum extends Node {
    private final Node operand;

    Sum(Node operand) {
      this.operand = operand;
    }

    @Override
    List<Node> children() {
      return List.of(operand);
    }
  }

  /** Recursive descent: sum of products of signed factors. */
  private static final class Parser {
    private final String text;
    private int position;

    Parser(String text) {
      this.text = text;
    }

    /**
     * The loop folds operators to the left, so "8 - 3 - 2" becomes (8 - 3) - 2 = 3, not 7.
     */
    Node sum() {
      Node node = product();
      for (char c = peek(); c == '+' || c == '-'; c = peek()) {
        position++;
        node = new Operation(c, node, product());
      }
      return node;
    }

    Node product() {
      Node node = factor();
      for (char c = peek(); c == '*' || c == '/'; c = peek()) {
        position++;
        node = new Operation(c, node, factor());
      }
      return node;
    }

    /**
     * Signs recurse before any operator is read, so "--2" is Negation(Negation(2)), a leading + is
     * dropped, and "-a*b" is (-a)*b.
     */
    Node factor() {
      char c = peek();
      if (c == '-' || c == '+') {
        position++;
        Node operand = factor();
        return c == '-' ? new Negation(operand) : operand;
      }
      if (c == '(') {
        position++;
        Node node = sum();
        expect(')');
        return node;
      }
      int start = position;
      // Numbers are digits with an optional fraction; "1." fails for lack of fraction digits, and
      // ".5" or an exponent is not accepted.
      if (Character.isDigit(c)) {
        while (position < text.length() && Character.isDigit(text.charAt(position))) position++;
        if (position < text.length() && text.charAt(position) == '.') {
          position++;
          int digits = position;
          while (position < text.length() && Character.isDigit(text.charAt(position))) position++;
          if (digits == position) throw error();
        }
        return new Number(new BigDecimal(text.substring(start, position)));
      }
      if (Character.isLetter(c) || c == '_') {
        position++;
        while (position < text.length()) {
          char next = text.charAt(position);
          // A dot continues the name only when a name character follows it.
          if (Character.isLetterOrDigit(next) || next == '_'
              || (next == '.' && position + 1 < text.length()
                  && (Character.isLetterOrDigit(text.charAt(position + 1)) || text.charAt(position + 1) == '_')))
            position++;
          else break;
        }
        String name = text.substring(start, position);
        // A name followed by "(" is a call; only SUM is known, matched case-insensitively, so
        // "sum(x)" works too.
        if (peek() != '(') return new Reference(name);
        if (!"SUM".equalsIgnoreCase(name))
          throw new IllegalArgumentException("Función desconocida: " + name);
        position++;
        Node operand = sum();
        expect(')');
        return new Sum(operand);
      }
      throw error();
    }

    void expect(char c) {
      if (peek() != c) throw error();
      position++;
    }

    /**
     * The NUL returned at the end matches no operator or bracket, which ends every loop and makes
     * expect fail.
     */
    char peek() {
      skipSpaces();
      return position < text.length() ? text.charAt(position) : '\0';
    }

    void skipSpaces() {
      while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
    }

    /**
     * The reported position is one-based.
     */
    IllegalArgumentException error() {
      return new IllegalArgumentException(
          "Expresión inválida en la posición " + (position + 1) + ": " + text);
    }
  }

  /** Terms and values of one evaluation; scalar terms are computed once. */
  private static final class Scope {
    private final Map<String, Node> scalarTerms = new HashMap<>();
    private final Map<String, Node> rowTerms = new HashMap<>();
    private final Map<String, BigDecimal> scalars;
    private final List<Map<String, BigDecimal>> rows;
    private final Map<String, BigDecimal> computed = new HashMap<>();

    Scope(Map<String, String> scalarTerms, Map<String, String> rowTerms,
        Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
      // Every term text is parsed here, so a syntax error in a term fails even when the expression
      // never reads it.
      scalarTerms.forEach((key, text) -> this.scalarTerms.put(key(key), parse(text)));
      rowTerms.forEach((key, text) -> {
        // The key call also validates row term keys; a name used for both a scalar and a row term
        // is refused.
        if (this.scalarTerms.containsKey(key(key)))
          throw new IllegalArgumentException("Término repetido: " + key);
        this.rowTerms.put(key, parse(text));
      });
      this.scalars = scalars == null ? Map.of() : scalars;
      this.rows = rows == null ? List.of() : rows;
    }

    /**
     * A key must parse as exactly one reference equal to itself, so "a+b", "1" or "(a)" are
     * refused.
     */
    private static String key(String key) {
      if (!references(key).equals(Set.of(key)))
        throw new IllegalArgumentException("Clave de término inválida: " + key);
      return key;
    }

    /**
     * row is true inside SUM or inside a row term; path holds the terms being expanded on the
     * current branch only, so "t + t" passes while a term reaching itself fails.
     */
    void check(Node node, boolean row, Set<String> path) {
      if (node instanceof Sum sum) {
        if (row) throw new IllegalArgumentException("SUM no puede usarse dentro de SUM ni en un término de fila.");
        check(sum.operand, true, path);
        return;
      }
      if (node instanceof Reference reference) {
        String name = reference.name;
        Node term = scalarTerms.get(name);
        // A scalar term shadows a row term of the same name; a name that is neither is a plain
        // value, checked only at evaluation.
        boolean rowTerm = term == null && rowTerms.containsKey(name);
        if (rowTerm && !row)
          throw new IllegalArgumentException("El término de fila " + name + " sólo se puede usar dentro de SUM.");
        if (rowTerm) term = rowTerms.get(name);
        if (term == null) return;
        // For t = "u" and u = "t", path becomes {t, u} and the second visit to t fails here.
        if (!path.add(name)) throw new IllegalArgumentException("Los términos dependen de sí mismos: " + name);
        check(term, rowTerm, path);
        path.remove(name);
        return;
      }
      for (Node child : node.children()) check(child, row, path);
    }

    /** row is null outside SUM. */
    BigDecimal value(Node node, Map<String, BigDecimal> row) {
      if (node instanceof Number number) return number.value;
      if (node instanceof Negation negation) return value(negation.operand, row).negate();
      if (node instanceof Sum sum) {
        BigDecimal total = BigDecimal.ZERO;
        // Each row gets a fresh RowValues, so row term results never leak between rows; with no
        // rows SUM is zero.
        for (Map<String, BigDecimal> each : rows) total = total.add(value(sum.operand, new RowValues(each)));
        return total;
      }
      if (node instanceof Operation operation) {
        BigDecimal left = value(operation.left, row), right = value(operation.right, row);
        switch (operation.operator) {
          case '+':
            return left.add(right);
          case '-':
            return left.subtract(right);
          case '*':
            return left.multiply(right);
          default:
            if (right.signum() == 0) throw new IllegalArgumentException("División por cero.");
            // DECIMAL128 rounds to 34 significant digits, so 1/3 yields a rounded result instead
            // of the exception an exact divide would throw.
            return left.divide(right, MathContext.DECIMAL128);
        }
      }
      String name = ((Reference) node).name;
      if (scalarTerms.containsKey(name)) {
        BigDecimal value = computed.get(name);
        if (value == null) {
          // Scalar terms are evaluated with a null row, so even when first reached inside SUM they
          // cannot read row values, and the cache stays valid for every row.
          value = value(scalarTerms.get(name), null);
          computed.put(name, value);
        }
        return value;
      }
      // check allows row terms only inside SUM, where value always passes a RowValues.
      if (row instanceof RowValues values && rowTerms.containsKey(name)) {
        BigDecimal value = values.terms.get(name);
        if (value == null) {
          value = value(rowTerms.get(name), row);
          values.terms.put(name, value);
        }
        return value;
      }
      // A row value shadows a scalar of the same name; a name found in neither throws.
      BigDecimal value = row == null ? null : row.get(name);
      if (value == null) value = scalars.get(name);
      if (value == null) throw new IllegalArgumentException("Falta el valor de " + name + ".");
      return value;
    }
  }

  /** The values of one component row, with the row terms already computed for it. */
  private static final class RowValues extends HashMap<String, BigDecimal> {
    private static final long serialVersionUID = 1L;
    private final Map<String, BigDecimal> terms = new HashMap<>();

    RowValues(Map<String, BigDecimal> values) {
      super(values);
    }
  }
}
