/*
 * Gson deserializer that walks a path of nested JSON objects named by addKey and parses the object
 * it reaches into clazz. Keys are followed in the order they were added, and deserialize first
 * checks that clazz can be built with a no-argument constructor.
 */
package com.lorrafen.config.adapters;

import com.lorrafen.config.log.ConfigLogger;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ConfigAdapter<T> implements JsonDeserializer<T> {

    Class<T> clazz;
    private final ArrayList<String> keys = new ArrayList<>();

    public ConfigAdapter(Class<T> clazz) {
        this.clazz = clazz;
    }

    public ConfigAdapter addKey(String key){
        keys.add(key);
        return this;
    }

    private T createInstance(Class<T> clazz){
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            ConfigLogger.logErrorWithThrowable("Error on create ConfigAdapter. Have you declared default constructor?", e);
        }

        return null;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Builds a throwaway instance only to check for a no-argument constructor; setAccessible
        // lets a private one pass, and the instance is discarded.
        if (createInstance(clazz) == null) {
            throw new IllegalArgumentException("Wrong config class type provided");
        }

        JsonObject moduleObject = json.getAsJsonObject();

        // A missing key is skipped and the walk goes on from the current object: with keys ads,
        // banner and input {"banner":{...}}, the top-level banner object is used. Each value that
        // is followed must itself be a JSON object.
        for(String key : keys) {
            if (moduleObject.has(key)) {
                moduleObject = moduleObject.getAsJsonObject(key);
            }
        }

        // A fresh default Gson, so this adapter is not applied to clazz a second time.
        Gson gson = new Gson();

        return gson.fromJson(moduleObject, clazz);
    }
}
