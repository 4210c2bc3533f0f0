package ly.img.android.sdk.models.state.manager;

import java.util.HashMap;

/**
 * Holds one instance of each state model class, made with its no-argument constructor on first
 * request.
 */
public class StateHandler {
    private final HashMap<Class<?>, Object> stateModels = new HashMap<>();

    /**
     * synchronized so two threads asking for the same class get the same instance.
     */
    public synchronized <T> T getStateModel(Class<T> modelClass) {
        Object model = stateModels.get(modelClass);
        if (model == null) {
            try {
                // Needs an accessible no-argument constructor. Any reflective failure is rethrown
                // as RuntimeException.
                model = modelClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            stateModels.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}
