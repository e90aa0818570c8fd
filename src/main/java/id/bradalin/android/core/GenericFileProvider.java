package id.bradalin.android.core;

import android.support.v4.content.FileProvider;

/**
 * Generic file provider class for bradalin application.
 *
 */

public class GenericFileProvider extends FileProvider {

}
