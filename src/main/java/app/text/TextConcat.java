package app.text;

public class TextConcat {
   /*
      Builds and returns a new StringBuilder containing the concatenation of s and t.
   */
   public static StringBuilder concat(String s, String t) {
      return new StringBuilder().append(s).append(t);
   }
}
