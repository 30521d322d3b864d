/*
 * Declares a package-private subclass that adds no members of its own.
 */
package com.w38s;

import androidx.biometric.a_2;

class BiometricAuthHelper extends a_2 {
}
