package com.welvelin.pushwize.client.android

import java.util.Locale

/**
 * Editor to change device tags to send segmented push messages.
 */
interface PushwizeRegistrationEditor {

    /**
     * Adds a tag to device tags.
     *
     * @param tag The tag what the users should be segmented by.
     */
    @Throws(PushwizeTagNameTooLongException::class)
    fun addTag(tag:String?):PushwizeRegistrationEditor

    /**
     * Removes a tag from device tags.
     *
     * @param tag The tag what the users shouldn't be segmented by anymore.
     */
    fun removeTag(tag:String?):PushwizeRegistrationEditor

    /**
     * Sets device tags to send segmented push messages easier.
     *
     * @param tags The tags what the users should be segmented by.
     */
    @Throws(PushwizeTagNameTooLongException::class)
    fun setTags(tags:Set<String>?):PushwizeRegistrationEditor

    /**
     * Sets the device property.
     * <p/>
     * Properties can be used to store common and not changeable information about
     * the device. Only one property per key could be registered per device. The
     * property value will be overwritten if property already exist. Properties
     * are similar to tags but could contain any key-value pair.
     * <p/>
     * It is possible to segment users by properties if they have a not-null and
     * unique value. As it is hard to examine every value, user can have more
     * than one value registered. Registration won't be affected by setting not
     * applicable values. However such values would be ignored on the server
     * side. If it is possible to segment users by a custom available property
     * during a specific time interval, Pushwize would only take the property value
     * into account if it is available. There could be a limitation of properties
     * per a device as well. After the given limit is reached value of
     * existing properties could be modified but not new properties could be
     * added.
     *
     * @param key The key of the property.
     * @param value The value of the property.
     */
    fun putProperty(key:String, value:String):PushwizeRegistrationEditor

    /**
     * Sets the device properties.
     * <p/>
     * Properties can be used to store common and not changeable information about
     * the device. Only one property per key could be registered per device. The
     * property value will be overwritten if property already exist. Properties
     * are similar to tags but could contain any key-value pair.
     * <p/>
     * It is possible to segment users by properties if they have a not-null and
     * unique value. As it is hard to examine every value, user can have more
     * than one value registered. Registration won't be affected by setting not
     * applicable values. However such values would be ignored on the server
     * side. If it is possible to segment users by a custom available property
     * during a specific time interval, Pushwize would only take the property value
     * into account if it is available. There could be a limitation of properties
     * per a device as well. After the given limit is reached value of
     * existing properties could be modified but not new properties could be
     * added.
     *
     * @param properties The properties of the device.
     */
    fun setProperties(properties:Map<String, String>):PushwizeRegistrationEditor

    /**
     * Removes device property. Leaving not-existing property key will not affect
     * the behavior of the library.
     *
     * @param key The key of the property.
     */
    fun removeProperty(key:String):PushwizeRegistrationEditor

    /**
     * Changes the locale used in the application. If locale is different than current, and after the commit is performed, Pushwize will call all
     * [PushwizeLocaleChangeListener] listener implementations from this application process. The definition of
     * locale is equal with the [Android.content.res.Configuration]'s locale.
     *
     * @param locale The new locale the client application uses.
     */
    fun setLanguage(locale:Locale):PushwizeRegistrationEditor

    /**
     * Enables push messages. If push enabled, and after the commit is performed, Pushwize can pass a [PushwizeNotification] to all
     * [PushwizeNotificationReceivedListener] implementations in this application process. The notifications can be opened by tapping on
     * them.
     *
     * If push is enabled, Pushwize registers the device to be able to receive push messages. During registration, Pushwize collects
     * Android related device settings (for example: push token, device properties).
     */
    fun enablePush():PushwizeRegistrationEditor

    /**
     * Disables push messages. If push disabled, and after the commit is performed, Pushwize can not send push messages to the application and also Pushwize can not process the push
     * messages previously received by the application.
     *
     * If push is disabled, Pushwize doesn't register the device to be able to receive push messages. During registration, Pushwize doesn't
     * collect Android related device settings (for example: push token, device properties).
     */
    fun disablePush():PushwizeRegistrationEditor

    /**
     * Checks or unchecks server side the in-app setting of the device.
     */
    fun setInAppEnabled(enabled:Boolean):PushwizeRegistrationEditor

    /**
     * Commits device registration changes by sending device data to the Pushwize backend.
     */
    @Throws(PushwizePropertyLimitExceededException::class)
    fun commit()

    /**
     * Commits device registration changes by sending device data to the Pushwize backend. The given [PushwizeTaskListener] can determine when the
     * result of the commit would be ready.
     *
     * @param listener The [PushwizeTaskListener] to follow the status of the commit.
     */
    @Throws(PushwizePropertyLimitExceededException::class)
    fun commit(listener:PushwizeTaskListener?)
}
