/*
 * The app's own tooltip helper for the CO report charts (loaded by COReportGraphView after
 * Highcharts). Report tooltips carry links (".../co/<model>/grid/<view>", ".../co/<model>/<id>/edit");
 * a tap on one navigates the WebView, and COReportGraphView.GraphWebClient hands the URL to the app.
 *
 * build(options): the report's tooltip options (or none), returned with HTML on so the links
 * render, and with the tooltip taking touches and staying open on contact so a link can be tapped.
 * fixTooltip(tooltip): the chart's Highcharts.Tooltip; its label, made on first show, takes touches
 * too (Highcharts makes it with pointer-events: none).
 */
var CustomTooltip = {
    build: function (options) {
        var tooltip = options || {};
        tooltip.useHTML = true;
        tooltip.stickOnContact = true;
        tooltip.style = tooltip.style || {};
        tooltip.style.pointerEvents = 'auto';
        return tooltip;
    },

    fixTooltip: function (tooltip) {
        if (!tooltip) {
            return;
        }
        var getLabel = tooltip.getLabel;
        tooltip.getLabel = function () {
            var label = getLabel.apply(this, arguments);
            if (label && label.element) {
                label.element.style.pointerEvents = 'auto';
            }
            return label;
        };
    }
};
