// Stand-in for Unity LevelPlay's init error type.
package com.unity3d.mediation;

public class LevelPlayInitError {
}
