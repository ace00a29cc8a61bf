/*
 * A listener whose success result is the retrieved set of tags.
 */
package com.welvelin.pushwize.client.android

interface PushwizeTagsRetrieverListener : PushwizeListener<Set<String>>
