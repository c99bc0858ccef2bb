/*
 * An abstract subtype of ModifierFactory that adds no members of its own.
 */
package unnamed;

public abstract class BaseSettingsItem extends ModifierFactory {
}
