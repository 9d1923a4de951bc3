package com.lanvivio.convert;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Utility class for applying Google Struct configuration to builder objects.
 *
 * <p>Provides reflection-based configuration application with strong typing validation and clear
 * error reporting for invalid configuration keys or values.
 *
 * <p><strong>Configuration Format:</strong> Accepts Google Struct where keys map to method names
 * and values are strongly typed according to the target method signature.
 *
 * <p><strong>Supported Types:</strong>
 *
 * <ul>
 *   <li>String -> String, URI
 *   <li>Number -> int, long, double (and their boxed forms)
 *   <li>Boolean -> boolean (and Boolean)
 *   <li>Duration-compatible numbers -> Duration (as seconds)
 * </ul>
 */
public class ProtoConfigurer {

  /** Optional observer that records how configuration keys were handled. */
  @VisibleForTesting
  public interface ConfigListener {
    void onApplied(String key, Object value, String setterName, Class<?> parameterType);

    void onKeyFailed(String key, String reason, String details);

    /**
     * Called from conversion with the raw Value. The same key is then also reported through
     * onKeyFailed.
     */
    void onValueRejected(String key, Value value, Class<?> expectedType, String reason);
  }

  /**
   * Applies configuration from a Struct to a builder object using reflection.
   *
   * @param configParams the Struct containing configuration parameters
   * @param builder the builder object to configure
   * @param <T> the type of the builder object
   * @return the configured builder object (same instance)
   */
  public static <T> T configure(T builder, @Nullable Struct configParams) {
    return configure(builder, configParams, null);
  }

  @VisibleForTesting
  public static <T> T configure(
      T builder, @Nullable Struct configParams, @Nullable ConfigListener listener) {
    if (builder == null) {
      throw new IllegalArgumentException("Builder cannot be null");
    }

    // A null Struct and an empty one are treated alike: the builder comes back unchanged and the
    // listener is never called.
    if (configParams == null || configParams.getFieldsMap().isEmpty()) {
      Logger.debug("No client configuration provided, using default settings");
      return builder;
    }

    Logger.info(
        "Configuring {} with {} configuration parameters",
        builder.getClass().getSimpleName(),
        configParams.getFieldsMap().size());

    var builderClass = builder.getClass();
    // getMethods covers only public methods, including inherited ones, so keys can reach only
    // public setters.
    var methods = builderClass.getMethods();

    // Each key is handled on its own. A failing key is logged, reported and skipped, so the
    // builder may end up partly configured.
    for (var key : configParams.getFieldsMap().keySet()) {
      var value = configParams.getFieldsMap().get(key);
      var setterMethod = findSetter(methods, key);

      if (setterMethod == null) {
        var availableMethods = describeSetters(methods);
        Logger.warn(
            "No matching setter method found for configuration key '{}'. Available methods: {}",
            key,
            availableMethods);
        if (listener != null) {
          listener.onKeyFailed(key, "No matching method", availableMethods);
        }
        continue;
      }

      // findSetter returns only one-parameter methods, so index 0 is always present.
      var paramType = setterMethod.getParameterTypes()[0];
      var convertedValue = convertValue(value, paramType, key, listener);

      // Null always means conversion failure here, because convertValue has no path that yields
      // null as a real value. Setters are therefore never invoked with null.
      if (convertedValue == null) {
        Logger.warn(
            "Failed to convert configuration value for key '{}' to type {}",
            key,
            paramType.getSimpleName());
        if (listener != null) {
          listener.onKeyFailed(key, "Type conversion failed", "Expected: " + paramType.getSimpleName());
        }
        continue;
      }

      // Exceptions thrown by the setter itself arrive wrapped in InvocationTargetException and are
      // reported the same way as access failures.
      try {
        setterMethod.invoke(builder, convertedValue);
        Logger.info(
            "Successfully configured '{}' = {} ({})",
            key,
            convertedValue,
            convertedValue.getClass().getSimpleName());
        if (listener != null) {
          listener.onApplied(key, convertedValue, setterMethod.getName(), paramType);
        }
      } catch (Exception e) {
        Logger.error(
            e,
            "Failed to invoke setter method '{}' with value '{}': {}",
            setterMethod.getName(),
            convertedValue,
            e.getMessage());
        if (listener != null) {
          listener.onKeyFailed(key, "Method invocation failed: " + e.getMessage(), setterMethod.getName());
        }
      }
    }

    return builder;
  }

  /**
   * Finds a setter method by exact name match with exactly one parameter of a supported type. No
   * automatic name conversion - keys must match method names exactly.
   */
  private static @Nullable Method findSetter(Method[] methods, String key) {
    // Names must match exactly. If several public overloads share the name and take a supported
    // type, the first one returned by getMethods wins, and reflection leaves that order
    // unspecified.
    for (Method method : methods) {
      if (method.getName().equals(key)
          && method.getParameterCount() == 1
          && isSupportedType(method.getParameterTypes()[0])) {
        return method;
      }
    }

    return null;
  }

  /** Checks if the parameter type is supported for configuration. */
  private static boolean isSupportedType(Class<?> type) {
    return type == String.class
        || type == boolean.class
        || type == Boolean.class
        || type == int.class
        || type == Integer.class
        || type == long.class
        || type == Long.class
        || type == double.class
        || type == Double.class
        || type == Duration.class
        || type == URI.class;
  }

  /**
   * Converts a Struct Value to the target parameter type.
   *
   * <p>Duration conversion treats numeric values as seconds.
   */
  private static @Nullable Object convertValue(
      Value configValue, Class<?> targetType, String key, @Nullable ConfigListener listener) {
    try {
      switch (configValue.getKindCase()) {
        case STRING_VALUE -> {
          var stringValue = configValue.getStringValue();
          if (targetType == String.class) {
            return stringValue;
          } else if (targetType == URI.class) {
            // URI.create throws IllegalArgumentException on a malformed string. The catch below
            // reports it as a rejected value.
            return URI.create(stringValue);
          }
          // A type mismatch returns null without notifying the listener here; configure then
          // reports it as a failed key.
          return null;
        }

        case NUMBER_VALUE -> {
          var numberValue = configValue.getNumberValue();
          if (targetType == int.class || targetType == Integer.class) {
            // Struct numbers are doubles, so the range must be checked before narrowing.
            if (numberValue < Integer.MIN_VALUE || numberValue > Integer.MAX_VALUE) {
              var reason = "Number value " + numberValue + " is outside int range";
              Logger.warn("Number value {} for key '{}' is outside int range", numberValue, key);
              if (listener != null) {
                listener.onValueRejected(key, configValue, targetType, reason);
              }
              return null;
            }
            // The cast truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
            return (int) numberValue;
          } else if (targetType == long.class || targetType == Long.class) {
            return (long) numberValue;
          } else if (targetType == double.class || targetType == Double.class) {
            return numberValue;
          } else if (targetType == Duration.class) {
            // Convert numeric value as seconds to Duration (fractional seconds in millis)
            long millis = (long) (numberValue * 1000);
            // Example: 2.5 seconds becomes 2500 ms. Anything under one millisecond truncates to
            // zero.
            return Duration.ofMillis(millis);
          }
          return null;
        }

        case BOOL_VALUE -> {
          var boolValue = configValue.getBoolValue();
          if (targetType == boolean.class || targetType == Boolean.class) {
            return boolValue;
          }
          return null;
        }

        case NULL_VALUE -> {
          // Null values are generally not supported for configuration
          if (targetType.isPrimitive()) {
            return null;
          }
          return null;
        }

        default -> {
          var reason = "Unsupported Protocol Buffer value type '" + configValue.getKindCase() + "'";
          Logger.warn(
              "Unsupported Protocol Buffer value type '{}' for key '{}'", configValue.getKindCase(), key);
          if (listener != null) {
            listener.onValueRejected(key, configValue, targetType, reason);
          }
          return null;
        }
      }
    } catch (Exception e) {
      Logger.error(e, "Error converting value for key '{}': {}", key, e.getMessage());
      if (listener != null) {
        listener.onValueRejected(key, configValue, targetType, "Exception during conversion: " + e.getMessage());
      }
      return null;
    }
  }

  /** Generates a readable description of available setter methods for error reporting. */
  private static String describeSetters(Method[] methods) {
    var setters = new StringBuilder();
    for (Method method : methods) {
      // Lists every public one-parameter method of a supported type. This is the same filter
      // findSetter applies, apart from the name.
      if (method.getParameterCount() == 1 && isSupportedType(method.getParameterTypes()[0])) {
        if (setters.length() > 0) {
          setters.append(", ");
        }
        setters
            .append(method.getName())
            .append("(")
            .append(method.getParameterTypes()[0].getSimpleName())
            .append(")");
      }
    }
    return setters.toString();
  }
}
