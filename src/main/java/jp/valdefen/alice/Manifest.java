/*
 * Groups permission name strings as constants, nested by kind.
 */
package jp.valdefen.alice;

final public class Manifest {

	public static final class permission {
        /**
         * A compile-time constant, so callers inline this literal.
         */
        public static final java.lang.String C2D_MESSAGE = "jp.valdefen.alice.permission.C2D_MESSAGE";
      }
}
