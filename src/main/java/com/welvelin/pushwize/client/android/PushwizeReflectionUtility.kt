package com.welvelin.pushwize.client.android

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.isSuperclassOf
import kotlin.reflect.jvm.javaType

/**
 * Contains specific functionality to load classes based on their name by reflection.
 */
internal class PushwizeReflectionUtility {

    /**
     * Tries to load KClass with classLoader and returns an instance of T.
     *
     * Throws [PushwizeConfigurationException] if class was not possible to load or wrong class type or its abstract.
     */
    @Throws(PushwizeConfigurationException::class)
    internal fun <T : Any> loadByReflection(className: String, classToValidateAgainst: KClass<T>, constructorParameters: Map<KClass<*>, Any?>): T {
        try {
            val clazz = Class.forName(className)
            val loadedClass = clazz.kotlin

            val validLoadedClass = validateLoadedClass(loadedClass, classToValidateAgainst)
            if (validLoadedClass != null) {
                //Finds the first constructor that can take all given parameters.

                val constructor: KFunction<T>? = validLoadedClass.constructors.firstOrNull {
                    // Only counts parameters and does not check their types. Constructor order
                    // decides which one is picked.
                    it.parameters.size >= constructorParameters.size
                }

                val `object` = constructor?.let {
                    var parameterToUse = it.parameters

                    val parameterToUseMap = HashMap<KParameter, Any?>(constructorParameters.size)
                    // Matches by exact Java type. A subtype or a nullable mismatch is not matched,
                    // and that parameter is then left to its default or makes callBy throw.
                    for (givenClass in constructorParameters.keys) {
                        for (constructorParameter in parameterToUse) {
                            val targetClass = constructorParameter.type.javaType
                            if (targetClass == givenClass.java) {
                                parameterToUseMap[constructorParameter] = constructorParameters[givenClass]
                            }
                        }
                    }
                    // callBy needs a value or a default for every parameter that is not optional;
                    // a missing one throws and ends in the catch below.
                    it.callBy(parameterToUseMap)
                }

                if (`object` != null) {
                    return `object`
                }
            }
            throw PushwizeConfigurationException(CLASS_LOAD_ERROR.format(className))
        } catch (e: Exception) {
            throw PushwizeConfigurationException(CLASS_LOAD_ERROR.format(className))
        }

    }

    private fun <T : Any> validateLoadedClass(loadedClass: KClass<*>, classToValidateAgainst: KClass<T>): KClass<T>? {
        // Also accepts the class itself when it equals T, as long as it is concrete.
        return if (classToValidateAgainst.isSuperclassOf(loadedClass) && !loadedClass.isAbstract) {
            //This is safe because above checks that this loaded class either implements or extends T.
            loadedClass as KClass<T>
        } else {
            null
        }
    }
}
