package solrafen.frameworks.transfer;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * Determines how parts are gathered for an upload.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public enum GatheringPolicy {

    ONE_TO_ONE,

    INTEGRAL,

    FIXED_SIZE,

    DYNAMIC_SIZE,

    AUTO

}
