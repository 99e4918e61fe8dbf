/*
 * Declares an empty final class with no fields or methods.
 */
package org.cocos2dx.cpp.TodoOne;

public final class TodoOneHomeProviderApi$$ExternalSyntheticBackport0
{
}
