/*
 * Narrows a chosen package set to installed packages other than the given own package, returning
 * them sorted. An empty result raises IllegalArgumentException with a user-facing message.
 */
package ru.quarano.vpn;

import java.util.Set;
import java.util.TreeSet;

final class AppRouting {
    static Set<String> selectedInstalled(Set<String> selected, Set<String> installed,
                                         String ownPackage) {
        Set<String> result = new TreeSet<>(selected);
        result.retainAll(installed);
        result.remove(ownPackage);
        if (result.isEmpty())
            throw new IllegalArgumentException("Выберите хотя бы одно установленное приложение.");
        return result;
    }
}
