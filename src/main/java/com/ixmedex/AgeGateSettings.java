package com.ixmedex;

import android.content.Context;

/**
 * Contains instruments for managing age-gate settings.
 */
public class AgeGateSettings
{
    private static final int AGE_COPPA_COMPLIANT = 13;

    /**
     * Singleton.
     */
    private static AgeGateSettings instance = null;

    /**
     * Age defined by user.
     */
    private static int definedAge = 0;

    private AgeGateSettings() {}

    public static AgeGateSettings getInstance()
    {
        if (instance == null)
            instance = new AgeGateSettings();

        return instance;
    }

    /**
     * Sets age defined by user.
     *
     * @param age Age defined by user.
     */
    public void setAge(int age)
    {
        definedAge = age;
    }

    /**
     * Returns age defined by user.
     *
     * @return Age defined by user.
     */
    public int getDefinedAge()
    {
        return definedAge;
    }

    /**
     * Gets current age in years.
     * @param context Context.
     * @return Current age in years.
     */
    public static int getCurrentAgeInYears(Context context)
    {
        return AgeGateSettings.getInstance().getDefinedAge();
    }

    /**
     * COPPA compliance.
     *
     * @param context Context to interact with.
     * @return True if it is adult user False otherwise.
     */
    public static boolean isAdultUser(Context context)
    {
        return AgeGateSettings.getInstance().getDefinedAge() >= AGE_COPPA_COMPLIANT;
    }
}
