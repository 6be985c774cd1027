package rv3D;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** This annotation tells that the parameter/field/object can be null
 *  Static analysis tools / IDEs can warn you when you use a value that is
 *  marked @Nullable without performing a null check first. 
 *  
 *  It can not be used to enforce anything, it is just for you and your tools.
 * */

@Retention(RetentionPolicy.CLASS)
public @interface Nullable
{

}
