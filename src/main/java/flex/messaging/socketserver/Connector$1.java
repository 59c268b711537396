/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package flex.messaging.socketserver;

class Connector$1 {}
