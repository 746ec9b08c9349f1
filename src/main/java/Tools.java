/**
 * Declares an empty public class with no members.
 */
public class Tools {

}
