package com.sun.opencard.common;

/* ParamObject
A name/value pair of a return value.
When adding return values the name/value pair
will be added to a vector object.
At a later time the vector object will be converted into a string.
 
*/

class ParamObject
{
        private String _name;
        private String _value;

        public ParamObject (String name, String value)
        {
                _name = name;
                _value = value;
        }
        
        public String getName()
        {
                return _name;
        }

        public String getValue()
        {
                return _value;
        }

}
