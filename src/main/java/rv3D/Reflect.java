package rv3D;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** This member is reached by reflection: it must keep its name and signature. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Reflect
{
}
