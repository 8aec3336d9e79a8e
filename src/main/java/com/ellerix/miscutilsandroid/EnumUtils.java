package com.ellerix.miscutilsandroid;

import android.content.Intent;

/**
 * Puts an enum value into Intent extras and reads it back. The extra is keyed by the
 * enum class name and holds the constant's name, so one extra per enum type fits in an Intent.
 */
public final class EnumUtils {

    private EnumUtils() {
    }

    public static Serializer serialize(Enum<?> value) {
        return new Serializer(value);
    }

    public static <T extends Enum<T>> Deserializer<T> deserialize(Class<T> enumClass) {
        return new Deserializer<T>(enumClass);
    }

    public static final class Serializer {
        private final Enum<?> value;

        private Serializer(Enum<?> value) {
            this.value = value;
        }

        public void to(Intent intent) {
            intent.putExtra(value.getDeclaringClass().getName(), value.name());
        }
    }

    public static final class Deserializer<T extends Enum<T>> {
        private final Class<T> enumClass;

        private Deserializer(Class<T> enumClass) {
            this.enumClass = enumClass;
        }

        /**
         * Throws IllegalStateException when the intent holds no value of this enum type.
         */
        public T from(Intent intent) {
            if (intent == null || !intent.hasExtra(enumClass.getName())) {
                throw new IllegalStateException("Intent holds no " + enumClass.getName());
            }
            return Enum.valueOf(enumClass, intent.getStringExtra(enumClass.getName()));
        }
    }
}
