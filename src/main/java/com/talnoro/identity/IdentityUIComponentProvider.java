package com.talnoro.identity;

import com.talnoro.config.Config;

import java.awt.Component;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Interface for getting additional UI components for a custom identity resource.
 */
public interface IdentityUIComponentProvider {

    /**
     * Provides the label of the section that will contain the component.
     *
     * @return The label for the section.
     */
    String getSelectorComponentLabel();

    /**
     * Provides the Component to be added to the UI.
     *
     * @param src
     *        The IAdaptable that is the source for the component.
     * @return The Component for the selector UI.
     */
    Component getSelectorComponent(IAdaptable src);

    /**
     * Tells the components to save their state.
     *
     * @param config
     *        The config in which to save component data.
     */
    void saveState(Config config);

    /**
     * Tells the components to restore their state.
     *
     * @param config
     *        The config from which to load component data.
     */
    void restoreState(Config config);
}
