/*
 * Pairs a parameter with the function to apply to it, storing the result and a callback for it.
 */
package akka;

import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Data;

@Data
public class AkkaAsk<K, V> {

    private K parameter;
    private Function<K, V> function;
    private V result;
    private Consumer<V> callback;
    /**
     * Starts false; the constructor leaves it and the result unset.
     */
    private boolean replied;

    public AkkaAsk(K parameter, Function<K, V> function, Consumer<V> callback) {
        this.parameter = parameter;
        this.function = function;
        this.callback = callback;
    }
}
