/*
 * Holds one SteeringController, read through the session field, e.g. by ServerExclusionsLookup to
 * reach the current group.
 */
package app.tunnel;

import app.tunnel2.SteeringController;

public final class SessionController {
    public final SteeringController session;

    public SessionController(final SteeringController controller) {
        super();
        this.session = controller;
    }
}
